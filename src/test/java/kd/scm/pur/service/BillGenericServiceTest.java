/*
 * Tests for the IBillGenericService methods, each calling one method through run("service", ...)
 * against a JSON fixture loaded by given, then checking the stored bills through bill, row or
 * data, or checking the recorded outward calls. r, m and eq keep the tests short. Fixture keys
 * that start with '@' seed conversion rules ('@rules'), row links between bills ('@links') and
 * canned replies of external services ('@replies'). Argument texts use '@set', '@longmap' and
 * '@bill' to build sets, long-keyed maps and loaded bill references.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The IBillGenericService methods called through the platform's dispatch. */
class BillGenericServiceTest extends JobTestSupport {
    /**
     * An enabled 'supplychain' API config fragment spliced into later fixtures; its trailing comma
     * means another key must follow it inside the braces.
     */
    static final String CQ = "'scm_apiconfig':[{'id':90,'type':'supplychain','enable':true}],";

    /** The result of the service method; fails on an error. */
    Object r(String method, String... args) {
        // The arguments go as one JSON array text, so only args[0] is used and any further strings
        // are ignored; with no strings the method is called without arguments.
        JSONObject out = args.length == 0 ? run("service", "IBillGenericService", method)
                : run("service", "IBillGenericService", method, args[0]);
        // A failing service call shows up as an "error" key in the output rather than as an
        // exception, so this check is what makes a failure stop the test.
        assertNull(out.get("error"));
        return out.get("result");
    }

    JSONObject m(String method, String args) {
        // Only for methods whose result is a success map; any other result type throws
        // ClassCastException here.
        return (JSONObject) r(method, args);
    }

    static void eq(String expected, Object actual) {
        // The actual value is serialized and parsed again, so both sides compare as fastjson
        // structures regardless of key order or original Java type; for example a list holding the
        // long 3 equals the text "[3]".
        assertEquals(JSON.parse(expected), JSON.parse(JSON.toJSONString(actual)));
    }

    JSONObject row(String entity, long id, String entry, int i) throws Exception {
        // i is a zero-based row index; a missing bill makes this throw rather than return null.
        return bill(entity, id).getJSONArray(entry).getJSONObject(i);
    }

    @Test
    void jointConfig() throws Exception {
        given("{'scm_datachannel':[{'id':1,'jointtype':'self','enable':true}],'scm_apiconfig':[{'id':2,'type':'erp','enable':true}],"
                + "'scm_appparam':[{'id':3,'appid':'eae607fb000143ac','key':'connecterp','value':'eas'}]}");
        // The enabled 'self' channel and the enabled 'erp' API config make both checks true, and
        // the stored value "eas" comes back unchanged.
        assertEquals(true, r("isCQConfig"));
        assertEquals(true, r("isEASConfig"));
        assertEquals("eas", r("getConnectErp"));
        // Negative case: the channel is disabled, there is no API config, and the parameter holds
        // a single space, which comes back as the empty string.
        given("{'scm_datachannel':[{'id':1,'jointtype':'self','enable':false}],'scm_appparam':[{'id':3,'appid':'eae607fb000143ac','key':'connecterp','value':' '}]}");
        assertEquals(false, r("isCQConfig"));
        assertEquals(false, r("isEASConfig"));
        assertEquals("", r("getConnectErp"));
    }

    @Test
    void unAuditAndDelete() throws Exception {
        // Bill 4 has no billstatus and its entry carries '7002', so no call in this test selects
        // it.
        given("{'pur_pay':[{'id':1,'billstatus':'C'}],'pur_receipt':[{'id':2,'billstatus':'C'}],'pur_modulelist':["
                + "{'id':3,'billstatus':'C','materialentry':[{'id':31,'mftorderentryid':'7001'}]},{'id':4,'materialentry':[{'id':41,'mftorderentryid':'7002'}]}]}");
        assertEquals(true, m("unAuditAndDeleteBill", "[{'ids':[1],'entityName':'pur_pay'}]").get("success"));
        assertEquals(true, m("unAuditAndDeleteBill", "[{'ids':[2],'entityName':'pur_receipt'}]").get("success"));
        // Here the ids are manufacturing order entry ids, not bill ids: '7001' selects bill 3
        // through its entry 31.
        assertEquals(true, m("unAuditAndDeletePurModuleList", "[{'ids':['7001'],'entityName':'pur_modulelist'}]").get("success"));
        assertNull(bill("pur_pay", 1));
        assertNull(bill("pur_receipt", 2));
        assertNull(bill("pur_modulelist", 3));
        // Bill 4 survives, so deletion is limited to bills whose entry matched.
        assertNotNull(bill("pur_modulelist", 4));
    }

    @Test
    void orderCfmstatus() throws Exception {
        given("{" + CQ + "'pur_order':[{'id':1,'billstatus':'C','cfmstatus':'A'},{'id':2,'billstatus':'D','cfmstatus':'A'}]}");
        // Both ids are passed, but only bill 1 is in status C.
        assertEquals(true, m("upPurOrderCfmstatus", "[{'ids':[1,2],'status':'B'}]").get("success"));
        assertEquals("B", bill("pur_order", 1).get("cfmstatus"));
        // Bill 2, in status D, keeps cfmstatus A.
        assertEquals("A", bill("pur_order", 2).get("cfmstatus"));
    }

    @Test
    void orderChangeActivated() throws Exception {
        given("{" + CQ + "'pur_order':[{'id':1,'billstatus':'C','remark':'old','logstatus':'A',"
                + "'materialentry':[{'id':11,'poentryid':'5','qty':5,'price':10,'sumrecqty':4}]}],"
                + "'pm_xpurorderbill':[{'id':2,'remark':'new','materialentry':[{'id':21,'poentryid':'5','qty':4,'price':11}]}],"
                + "'pur_ordchange':[{'id':3,'sourcebillid':'2'}]}");
        // The argument maps the long key 1 to the loaded change bill 2, whose entry with poentryid
        // '5' matches entry 11 of order 1.
        JSONObject out = run("service", "IBillGenericService", "purOrderBillActiveToPurOrderOp",
                "[{'@longmap':{'1':{'@bill':{'entity':'pm_xpurorderbill','id':2}}}}]");
        assertEquals(true, out.getJSONObject("result").get("success"));
        // The order change 3 is chosen because its sourcebillid is '2', the change bill passed in.
        eq("[{'service':'op.active.pur_ordchange','args':[3]}]", out.get("calls"));
        assertEquals("new", bill("pur_order", 1).get("remark"));
        assertEquals("C", bill("pur_order", 1).get("logstatus"));
        // qty and price come from the change bill (5 becomes 4, 10 becomes 11), while sumrecqty 4,
        // which the change bill lacks, stays.
        eq("{'id':11,'poentryid':'5','qty':4,'price':11,'sumrecqty':4}", row("pur_order", 1, "materialentry", 0));
    }

    @Test
    void pushToPayApply() throws Exception {
        given("{'@rules':[{'id':'850607165197528064','source':'ap_payapply','target':'pur_payapply','sourceEntry':'entry','targetEntry':'entry'}],"
                + "'ap_payapply':[{'id':1,'billno':'AP','entry':[{'id':11},{'id':12},{'id':13}]}]}");
        // Entries 11 and 12 are selected out of three, so the new bill gets two entries.
        assertEquals(true, m("pushBillToPurPayApply", "[{'id':1,'entryids':[11,12]}]").get("success"));
        JSONArray bills = data().getJSONArray("pur_payapply");
        assertEquals(1, bills.size());
        assertEquals("C", bills.getJSONObject(0).get("billstatus"));
        assertEquals(2, bills.getJSONObject(0).getJSONArray("entry").size());
    }

    @Test
    void orderSource() throws Exception {
        given("{'mal_order':[{'id':1,'platform':'jd'}]}");
        // "[[1]]" passes one argument, the list [1], and the result maps each order id to a flag;
        // "[1]" below passes the single id.
        eq("{'1':true}", r("getOrderSource", "[[1]]"));
        assertEquals(true, r("isEcPlatform", "[1]"));
    }

    @Test
    void souStatus() throws Exception {
        // The canned reply stands in for the external service, and the same reply comes back as
        // the method's result.
        given("{'@replies':{'scm.sou.ISouShelfERPOrderUpdateSyncService.updateSouStatus':{'success':true}}}");
        JSONObject out = run("service", "IBillGenericService", "updateSouStatus", "[{'billno':'S1'}]");
        assertEquals(true, out.getJSONObject("result").get("success"));
        // Each recorded call keeps the service name, the arguments as passed and the reply
        // returned.
        eq("[{'service':'scm.sou.ISouShelfERPOrderUpdateSyncService.updateSouStatus','args':[{'billno':'S1'}],'reply':{'success':true}}]", out.get("calls"));
    }

    @Test
    void returnReqCfmStatus() throws Exception {
        given("{'mal_returnreq':[{'id':1,'cfmstatus':'A'},{'id':2,'cfmstatus':'A'}]}");
        // This method returns a bare Boolean rather than a success map, so r is used instead of m.
        assertEquals(true, r("updateReturnReqCfmStatus", "[{'ids':[1],'status':'B'}]"));
        assertEquals("B", bill("mal_returnreq", 1).get("cfmstatus"));
        assertEquals("A", bill("mal_returnreq", 2).get("cfmstatus"));
    }

    @Test
    void invoicePayFlags() throws Exception {
        given("{'@links':[{'source':'im_purinbill','sourceBill':1,'sourceEntry':11,'target':'pur_instock','targetBill':2,'targetEntry':21},"
                + "{'source':'im_purinbill','sourceBill':1,'sourceEntry':12,'target':'pur_instock','targetBill':2,'targetEntry':22}],"
                + "'pur_invoice':[{'id':3,'entryentity1':[{'id':31,'srcbillid1':'2','srcentryid1':'21','isentrypay':'1','entrypaybillno':'P9'},"
                + "{'id':32,'srcbillid1':'2','srcentryid1':'22','isentrypay':'1','entrypaybillno':'P8'},{'id':33,'srcbillid1':'9','srcentryid1':'99','isentrypay':'1'}]}]}");
        // The map sends receipt bill 1 with entries 11 and 12; through the links these reach
        // instock entries 21 and 22.
        r("updatePurInvoiceEntry", "[{'im_purinbill':{'@longmap':{'1':[11,12]}},'apbillnos':['P9']}]");
        assertEquals("2", row("pur_invoice", 3, "entryentity1", 0).get("isentrypay"));
        // Only row 0 is reset, because its pay bill number P9 is listed; row 1 holds P8 and keeps
        // flag '1'.
        assertEquals("", row("pur_invoice", 3, "entryentity1", 0).get("entrypaybillno"));
        assertEquals("1", row("pur_invoice", 3, "entryentity1", 1).get("isentrypay"));
        // Passing the whole receipt bill 1 reaches both linked rows, so row 1 now changes too.
        r("updatePurInvoice", "[{'im_purinbill':[1]}]");
        assertEquals("2", row("pur_invoice", 3, "entryentity1", 1).get("isentrypay"));
        // Row 2 comes from bill 9, which has no link to receipt 1, so it keeps '1'.
        assertEquals("1", row("pur_invoice", 3, "entryentity1", 2).get("isentrypay"));
    }

    @Test
    void longList() throws Exception {
        given("{}");
        // A set holding the text '3' gives the long list [3].
        eq("[3]", r("getLongList", "[{'@set':['3']}]"));
        // A bare string argument, not a collection, gives an empty list.
        eq("[]", r("getLongList", "['3']"));
    }

    @Test
    void closeStatus() throws Exception {
        given("{'pur_order':[{'id':1,'billstatus':'C','materialentry':[{'id':11,'pobillid':'9','poentryid':'91','entrystatus':'A'},"
                + "{'id':12,'pobillid':'9','poentryid':'92','entrystatus':'A'}]}]}");
        // The map is keyed by pobillid '9'; the nested '91' key names the entry to close, and
        // closer '55' becomes a reference id.
        assertEquals(true, m("updatePurCloseStatus", "[{'9':{'closeStatus':'0','alertDate':'2024-03-01 10:00:00','closer':'55','91':'0'}}]").get("success"));
        JSONObject order = bill("pur_order", 1);
        assertEquals("D", order.get("billstatus"));
        // The closer is stored as a reference object, and its id 55 is numeric though it was
        // passed as text.
        assertEquals(55, order.getJSONObject("closer").get("id"));
        assertEquals("2024-03-01 10:00:00", order.get("closedate"));
        assertEquals("B", row("pur_order", 1, "materialentry", 0).get("entrystatus"));
        assertEquals("A", row("pur_order", 1, "materialentry", 1).get("entrystatus"));
    }

    @Test
    void writeOff() throws Exception {
        given("{'pur_order':[{'id':1,'materialentry':[{'id':11,'poentryid':'9','sumrecqty':6,'sumrecbaseqty':6,'sumrecretqty':2,"
                + "'sumrecretbaseqty':2,'suminstockretqty':1,'suminstockretbaseqty':1}]}],"
                + "'pur_receipt':[{'id':2,'billno':'J12-RC','materialentry':[{'id':21,'srcbillid':'IM1','poentryid':'9','qty':6,'baseqty':6}]}],"
                + "'pur_receipt_return':[{'id':3,'billno':'J12-RR','materialentry':[{'id':31,'srcbillid':'IM2','poentryid':'9','qty':2,'baseqty':2}]}],"
                + "'pur_return':[{'id':4,'billno':'J12-RT','materialentry':[{'id':41,'srcbillid':'IM3','poentryid':'9','qty':1,'baseqty':1}]}],"
                + "'pur_check':[{'id':5,'billno':'J12-CK','materialentry':[{'id':51,'srcbillid':'2'},{'id':52,'srcbillid':'77'}]}],"
                + "'pur_invoice':[{'id':6,'billno':'J12-IV','entryentity1':[{'id':61,'srcbillid1':'3'}]}]}");
        // type '1' with sets of source bill ids: receipt IM1, receipt return IM2 and return IM3
        // select bills 2, 3 and 4.
        assertEquals(true, m("updatePurWriteOffStatus", "[{'type':'1','dataMap':{'pur_receipt':{'@set':['IM1']},"
                + "'pur_receipt_return':{'@set':['IM2']},'pur_return':{'@set':['IM3']}}}]").get("success"));
        assertEquals("1", bill("pur_receipt", 2).get("writeoffflag"));
        assertEquals("1", bill("pur_receipt_return", 3).get("writeoffflag"));
        assertEquals("1", bill("pur_return", 4).get("writeoffflag"));
        // The check row counts because its srcbillid '2' is the flagged receipt; row 52 points at
        // '77' and stays unset.
        assertEquals("1", row("pur_check", 5, "materialentry", 0).get("writeoffflag"));
        assertNull(row("pur_check", 5, "materialentry", 1).get("writeoffflag"));
        assertEquals("1", row("pur_invoice", 6, "entryentity1", 0).get("writeoffflag"));
        // Order entry poentryid '9' is reduced by each flagged bill: received 6 minus 6,
        // receipt-returned 2 minus 2, stock-returned 1 minus 1, so every total ends at 0.
        eq("{'id':11,'poentryid':'9','sumrecqty':0,'sumrecbaseqty':0,'sumrecretqty':0,'sumrecretbaseqty':0,'suminstockretqty':0,"
                + "'suminstockretbaseqty':0}", row("pur_order", 1, "materialentry", 0));
    }

    @Test
    void clearAutoNumbers() throws Exception {
        given("{'pur_saloutstock':[{'id':1,'materialentry':[{'id':11,'autorecbillno':'R1'},{'id':12,'autorecbillno':'A1'}]}],"
                + "'pur_accept_apply':[{'id':2,'materialentry':[{'id':21,'autorecbillno':'A1'}]}]}");
        // One argument, a list of numbers; only sale-out rows holding 'R1' are cleared.
        r("clearSaloutEntryAutoRecBillno", "[['R1']]");
        assertEquals("", row("pur_saloutstock", 1, "materialentry", 0).get("autorecbillno"));
        assertEquals("A1", row("pur_saloutstock", 1, "materialentry", 1).get("autorecbillno"));
        // The accept clear works across both entities: every row holding 'A1', in sale-outs and
        // accept applications, is emptied.
        r("clearSaloutEntryAutoAcceptBillNo", "[['A1']]");
        assertEquals("", row("pur_saloutstock", 1, "materialentry", 1).get("autorecbillno"));
        assertEquals("", row("pur_accept_apply", 2, "materialentry", 0).get("autorecbillno"));
    }

    @Test
    void acceptBillsFromSalOut() throws Exception {
        given("{'@rules':[{'id':'r','source':'pur_saloutstock','target':'pm_puracceptbill','sourceEntry':'materialentry','targetEntry':'billentry'}],"
                + "'bd_linetype':[{'id':7,'acceptance':true},{'id':8,'acceptance':false}],"
                + "'pur_saloutstock':[{'id':1,'materialentry':[{'id':11,'linetype':{'id':7},'qty':3},{'id':12,'linetype':{'id':8},'qty':4}]}]}");
        // The second argument is a map of header values applied to each new bill, here billstatus
        // B.
        JSONArray bills = (JSONArray) r("pushAcceptBillByPurSaloutstock", "[[{'entity':'pur_saloutstock','id':1}],{'billstatus':'B'}]");
        assertEquals(1, bills.size());
        JSONObject stored = data().getJSONArray("pm_puracceptbill").getJSONObject(0);
        assertEquals("B", stored.get("billstatus"));
        assertEquals(1, stored.getJSONArray("billentry").size());
        // Only row 11 is pushed, since its line type 7 allows acceptance and row 12's type 8 does
        // not; its qty 3 is kept.
        assertEquals(3, stored.getJSONArray("billentry").getJSONObject(0).get("qty"));
    }

    @Test
    void extProperties() throws Exception {
        given("{'@replies':{'scm.scp.IScpTransferEntryProService.getStockExtPro':{'lot':'scp','x':'y'}},'pur_extproperty':["
                + "{'id':1,'scene':'batchstock','property':'lot','targetproperty':'elot'},{'id':2,'scene':'batchstock','property':'pj','targetproperty':'epj'},"
                + "{'id':3,'scene':'createorder','property':'pj','targetproperty':'opj'}]}");
        // The reply's lot 'scp' wins over the batchstock mapping for lot, pj comes from the
        // mapping, and x passes through; the literal text also fixes key order.
        assertEquals("{\"lot\":\"scp\",\"pj\":\"epj\",\"x\":\"y\"}", r("getStockExtPro").toString());
        // Only the 'createorder' mapping applies here, so only pj appears.
        eq("{'pj':'opj'}", r("getOrderBillExtPro"));
    }

    @Test
    void downStreamData() throws Exception {
        given("{'bos_billtype':[{'id':5,'number':'BT'}],'pur_modulereceipt':[{'id':1,'materialentry':[{'id':11},{'id':12}]}],"
                + "'pur_moduleconsume':[{'id':2,'materialentry':[{'id':21,'subentryentity':[{'id':211},{'id':212}]}]}]}");
        // Keyed by entry id '11'; the bill type reference is stored as its number 'BT', and the
        // numeric bill and entry ids 99 and 991 are stored as text.
        assertEquals(true, m("updatePurModulereceiptDownStreamData",
                "[{'11':{'billtype':{'@bill':{'entity':'bos_billtype','id':5}},'billno':'IN9','billid':99,'entryid':991}}]").get("success"));
        // Row 12 is not in the map and stays as loaded.
        eq("{'id':11,'downstreambilltype':'BT','downstreambillno':'IN9','downstreambillid':'99','downstreambillentryid':'991'}",
                row("pur_modulereceipt", 1, "materialentry", 0));
        eq("{'id':12}", row("pur_modulereceipt", 1, "materialentry", 1));
        // Here the key is a sub-entry id and the bill type is a plain string; fields not passed,
        // such as billid, are not added.
        assertEquals(true, m("updatePurModuleConsumeDownStreamData", "[{'212':{'billtype':'x','billno':'O9'}}]").get("success"));
        JSONArray subs = row("pur_moduleconsume", 2, "materialentry", 0).getJSONArray("subentryentity");
        eq("[{'id':211},{'id':212,'downstreambilltype':'x','downstreambillno':'O9'}]", subs);
    }

    @Test
    void mftStockToModuleList() throws Exception {
        given("{'pbd_billfieldmapping':[{'id':1,'srcbill':'im_mdc_mftproorder','targetbill':'pur_modulelist','enable':true,'srcentry':'billentry',"
                + "'entryentity':[{'id':2,'srcfield':'billentry.mftorderentryid','targetfield':'materialentry.mftorderentryid'},"
                + "{'id':3,'srcfield':'billentry.qty','targetfield':'materialentry.qty'}]}],"
                + "'im_mdc_mftproorder':[{'id':4,'billno':'M1','billentry':[{'id':41,'mftorderentryid':7001,'qty':5},{'id':42,'mftorderentryid':7009,'qty':1}]}]}");
        // Only entry 41 carries manufacturing order entry 7001, so the list gets one row with qty
        // 5 and the source's billno M1.
        r("queryAndPushMftStockToModuleList", "[{'k':[7001]}]");
        JSONObject list = data().getJSONArray("pur_modulelist").getJSONObject(0);
        assertEquals("M1", list.get("billno"));
        assertEquals(1, list.getJSONArray("materialentry").size());
        assertEquals(5, list.getJSONArray("materialentry").getJSONObject(0).get("qty"));
    }

    @Test
    void orderByOm() throws Exception {
        given("{'@links':[{'source':'pm_purorderbill','sourceBill':1,'sourceEntry':11,'target':'pur_order','targetBill':2,'targetEntry':21}],"
                + "'pbd_billfieldmapping':[{'id':3,'srcbill':'pm_purorderbill','targetbill':'pur_order','enable':true,'srcentry':'billentry',"
                + "'entryentity':[{'id':4,'srcfield':'billentry.qty','targetfield':'materialentry.qty'},{'id':5,'srcfield':'remark','targetfield':'remark'}]}],"
                + "'pm_purorderbill':[{'id':1,'billno':'OM1','remark':'om','billentry':[{'id':11,'qty':7}]}],"
                + "'pur_order':[{'id':2,'billno':'OM1','billstatus':'C','materialentry':[{'id':21,'poentryid':'11','qty':5}]}]}");
        // The order is found by billno OM1, and the link pairs source entry 11 with order entry 21
        // for the mapped fields.
        r("updatePurOrderByOm", "[{'billnos':['OM1']}]");
        assertEquals("om", bill("pur_order", 2).get("remark"));
        assertEquals(7, row("pur_order", 2, "materialentry", 0).get("qty"));
    }

    @Test
    void autoPushToErp() throws Exception {
        given("{'@replies':{'isc.iscb.IscErpPushService.autoPush':{'success':true}}}");
        JSONObject out = run("service", "IBillGenericService", "autoPushToErp", "[{'ids':[1]}]");
        // The external reply passes through unchanged as the result.
        eq("{'success':true}", out.get("result"));
        eq("[{'ids':[1]}]", out.getJSONArray("calls").getJSONObject(0).get("args"));
    }

    @Test
    void deleteDownInvoices() throws Exception {
        given("{'pur_invoice':[{'id':1,'billstatus':'C','entryentity1':[{'id':11,'srcentryid1':'5'}]},{'id':2,'entryentity1':[{'id':21,'srcentryid1':'6'}]}]}");
        // Invoice 1 is deleted because its entry has srcentryid1 '5'; invoice 2 has '6' and stays.
        assertEquals(true, m("deleteScmDownInvBill", "[{'entryIds':['5']}]").get("success"));
        assertNull(bill("pur_invoice", 1));
        assertNotNull(bill("pur_invoice", 2));
    }

    @Test
    void chasingPlanConfirm() throws Exception {
        given("{'pur_chasing_plan':[{'id':1,'materialentry':[{'id':11,'srcbillentryid':'8','purcfmstatus':'A'},{'id':12,'srcbillentryid':'9','purcfmstatus':'A'}]}]}");
        // The numeric billentryid 8 matches the text srcbillentryid '8', so only row 11 gets the
        // status and date.
        assertEquals(true, m("updateChasingPlanPurConfirmStatus", "[{'list':[{'billentryid':8,'purcfmstatus':'B','purcfmdate':'2024-05-01'}]}]").get("success"));
        assertEquals("B", row("pur_chasing_plan", 1, "materialentry", 0).get("purcfmstatus"));
        assertEquals("2024-05-01", row("pur_chasing_plan", 1, "materialentry", 0).get("purcfmdate"));
        assertEquals("A", row("pur_chasing_plan", 1, "materialentry", 1).get("purcfmstatus"));
    }

    @Test
    void orderSumRetQty() throws Exception {
        given("{'pur_order':[{'id':1,'materialentry':[{'id':11,'poentryid':'9'},{'id':12,'poentryid':'8','sumrecretqty':1}]}]}");
        // Keyed by poentryid '9'; each given quantity is also written to its base field, 2.5 to
        // sumrecretbaseqty and 1.0 to sumrefundbaseqty, while entry 12 keeps its value.
        assertEquals(true, m("writeBackPurOrderSumRetQty", "[{'9':{'sumrecretqty':2.5,'sumrefundqty':1.0}}]").get("success"));
        eq("{'id':11,'poentryid':'9','sumrecretqty':2.5,'sumrecretbaseqty':2.5,'sumrefundqty':1.0,'sumrefundbaseqty':1.0}", row("pur_order", 1, "materialentry", 0));
        eq("{'id':12,'poentryid':'8','sumrecretqty':1}", row("pur_order", 1, "materialentry", 1));
    }
}
