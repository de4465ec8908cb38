/*
 * Tests the plugins that send pur_modulereceipt bills to the XK stock side as ISC calls, and those
 * that delete the XK bills again. The batch plugins write the reply's bill number and ids onto the
 * receipts. The delete plugins clear the downstream link of the bills the reply reports deleted.
 * RECEIPTS is one shared fixture, and every run is given all its ids (ALL), so each plugin must
 * pick out its own receipts. reply and deleted put canned service results under '@replies'. down
 * reads a receipt's link fields as one text, so a test can compare them before and after a run.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.scm.pur.service.JobTestSupport;

/** Module receipts sent to the XK stock side through ISC, and the replies written back onto them. */
class XkJointPluginTest extends JobTestSupport {
    private static final String P = "kd.scm.pur.service.jointplugin.Pur";
    /**
     * The channel's iscLinkNumber L1 is the first argument of every ISC call expected below.
     */
    private static final String CH = "{'channel':{'id':1,'iscLinkNumber':'L1'}}";
    /**
     * Starts each receipt with org O1 and opens its entry list. The expected 'billstatus1' map is
     * keyed by this org number.
     */
    private static final String ORG = "'org':{'id':1,'number':'O1'},'materialentry':[";
    /** 21 in-stock, 22 red in-stock, 23 transfer return, 24 red transfer return, 25 confirmed: sent by none. */
    private static final String RECEIPTS = "'pur_modulereceipt':[{'id':21,'srctype':'1','receipttype':'0','cfmstatus':'B'," + ORG
            + "{'id':2101,'poentryid':'7001','pobillid':'700','receiptqty':5,'saloutentryid':11,'saloutid':5,'saloutnum':'SO-5',"
            + "'downstreambillid':'9001','downstreambillentryid':'9002'}]},"
            + "{'id':22,'srctype':'1','receipttype':'1','cfmstatus':'E'," + ORG
            + "{'id':2201,'srcbillid':'21','srcbillentryid':'2101','receiptqty':-2,'saloutentryid':12,'saloutid':5,'saloutnum':'SO-5',"
            + "'downstreambillid':'9101'}]},"
            + "{'id':23,'billno':'MR-23','srctype':'2','receipttype':'0','cfmstatus':'B'," + ORG
            + "{'id':2301,'transdirbillentryid':'8001','transdirbillid':'800','diffqty':2,'receiptqty':3,'downstreambillid':'9201'}]},"
            + "{'id':24,'billno':'MR-24','srctype':'2','receipttype':'3','cfmstatus':'E'," + ORG
            + "{'id':2401,'transdirbillentryid':'8001','transdirbillid':'800','diffqty':3,'receiptqty':2,'downstreambillid':'9301'}]},"
            + "{'id':25,'srctype':'1','receipttype':'0','cfmstatus':'C'," + ORG
            + "{'id':2501,'poentryid':'7009','saloutentryid':19,'saloutid':9,'downstreambillid':'9901'}]}]";
    private static final String ALL = "21,22,23,24,25";

    @Test
    void inStockSendsReceiptRowsAndWritesBackTheInboundBill() throws Exception {
        // The pur_extproperty row maps the receipt property srctype to the name xsrc for the
        // batchstock scene. So the sent row gains 'xsrc':'1' and lists xsrc in extFieldSet. The
        // reply is keyed by sale-out entry 11.
        given("{" + RECEIPTS + ",'scm_datachannel':[{'id':1,'jointtype':'xkcloud'}],"
                + "'pur_extproperty':[{'id':1,'scene':'batchstock','property':'srctype','targetproperty':'xsrc'}],"
                + reply("{'11':{'billnumber':'CGRK-9','XKBillId':'98','XKBillEntryId':'99'}}") + "}");
        Object args = json(JSONPath.eval(run("joint", P + "BatchToInStockForXKStdByOmPlugin", "pur_modulereceipt", ALL, CH), "$.calls[0].args"));
        // Only the suffix of the inner actionName is checked. It is then removed, so the rest of
        // the arguments can be compared exactly.
        assertTrue(((String) JSONPath.eval(args, "$[3].data.actionName")).endsWith(".DynamicScmService.ProcessRequest.common.kdsvc"));
        JSONPath.remove(args, "$[3].data.actionName");
        // Receipt 21's row is grouped under '51', which is sale-out id 5 plus round 1. It sends
        // the purchase-order entry and bill (7001, 700), qty from receiptqty and the sale-out ids
        // and number, and leaves lot and date fields empty.
        assertEquals(JSON.parse("['L1','isc_data_copy_trigger','KD_SRM_XKSDK_INVOKER_API',{'data':{'params':{'#needCheckAuthInfo':1,"
                + "'#data':[{'actionName':'doIerp2InStock'},{'data':{'code':'200','tobilltype':'inware','billtype':'pur_outstock',"
                + "'action':'toInware','data':{'51':[{'entryId':'7001','billid':'700','qty':5,'srcEntryId':'11','srcBillId':'5',"
                + "'srcBillNo':'SO-5','location':'','lot':'','suplot':'','proddate':'','mfg':'','duedate':'','exp':'',"
                + "'extFieldSet':['xsrc'],'xsrc':'1'}],'billstatus':'C','billstatus1':{'O1':'C'}}}}]}}}]"), args);
        // down gives type, number, entry id, bill id. So XKBillEntryId 99 lands before XKBillId
        // 98, the reverse of their order in the reply.
        assertEquals("CGRK,CGRK-9,99,98", down(21));
    }

    @Test
    void redInStockSendsTheInboundRowsOfTheSourceReceipt() throws Exception {
        given("{" + RECEIPTS + "," + reply("{'12':{'billnumber':'HRK-1','XKBillId':'95','XKBillEntryId':'96'}}") + "}");
        // Red receipt 22's entry points at receipt 21 entry 2101. So entryId and billid are 21's
        // downstream ids 9002 and 9001, while qty -2 and the sale-out fields are 22's own. Unlike
        // the blue run, action is 'doIerp2InStock' and the payload adds mrMode and source.
        assertEquals(JSON.parse("[{'actionName':'doIerp2InStock'},{'data':{'code':'200','tobilltype':'inware','billtype':'pur_outstock',"
                + "'action':'doIerp2InStock','data':{'51':[{'entryId':'9002','billid':'9001','qty':-2,'srcEntryId':'12','srcBillId':'5',"
                + "'srcBillNo':'SO-5','mrMode':'B'}],'source':'batchReturn','billstatus':'C','billstatus1':{'O1':'C'}}}}]"),
                xk(run("joint", P + "BatchToRedInStockForXKStdByOmPlugin", "pur_modulereceipt", ALL, CH)));
        // The red run writes the same CGRK type as the blue one.
        assertEquals("CGRK,HRK-1,96,95", down(22));
    }

    /** The transfer return sends the difference quantity, the red one the receipt quantity. */
    @ParameterizedTest
    @CsvSource({"BatchToTransferReturnForXKStdByOmPlugin,23", "BatchToRedTransferReturnForXKStdByOmPlugin,24"})
    void transferReturnsSendTheReceiptRows(String plugin, long id) throws Exception {
        // For transfer returns the reply is keyed by receipt entry id, such as "2301", not by
        // sale-out entry.
        given("{" + RECEIPTS + "," + reply("{'" + id + "01':{'billnumber':'DB-1','XKBillId':'97','XKBillEntryId':'98'}}") + "}");
        // Both plugins send qty 2, taken from different fields. Receipt 23 sends its diffqty 2
        // (its receiptqty is 3). Red receipt 24 sends its receiptqty 2 (its diffqty is 3). Rows
        // are grouped under the receipt id and name the receipt itself as the source.
        assertEquals(JSON.parse(String.format("[{'actionName':'doIerpTransferReturn'},{'data':{'code':'200','data':{'%1$s':[{'entryId':'8001',"
                + "'billid':'800','qty':2,'srcEntryId':'%1$s01','srcBillId':'%1$s','srcBillNo':'MR-%1$s'}],'billstatus':'C',"
                + "'billstatus1':{'O1':'C'}}}}]", id)), xk(run("joint", P + plugin, "pur_modulereceipt", ALL, CH)));
        assertEquals("ZJDB,DB-1,98,97", down(id));
    }

    /** The downstream bills of the plugin's receipts are deleted; those the reply names lose their link. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"DeleteToInStockForXKStdByOmPlugin|STK_InStock|9001|[21]|[21]",
            "DeleteToRedInStockForXKStdByOmPlugin|PUR_MRB|9101|[22]|[22]",
            "DeleteToRedTransferForXKStdByOmPlugin|STK_TransferDirect|9201,9301|[23,24]|[23]"})
    void deleteSendsTheDownstreamBillsAndUnlinksThem(String plugin, String action, String bills, String ids, String unlinkedIds) throws Exception {
        // The reply reports 9001, 9101, 9201 and 9901 as deleted. 9301 is missing, and 9901
        // belongs to receipt 25, which no delete plugin sends.
        given("{" + RECEIPTS + "," + deleted("true,'SuccessEntitys':[{'Id':'9001'},{'Id':'9101'},{'Id':'9201'},{'Id':'9901'}]") + "}");
        JSONObject out = run("joint", P + plugin, "pur_modulereceipt", ALL, CH);
        // The downstream bill ids go as comma-joined text, and the receipt ids as a number array.
        // The transfer delete sends both 23 and 24. Only 23 loses its link, because 9301 is absent
        // from SuccessEntitys.
        assertEquals(JSON.parse("['L1','isc_service_flow','KD_SRM_XK_STOCK_DELETE_API',{'data':{'downstreambillids':'" + bills
                + "','actionName':'" + action + "','ids':" + ids + "}}]"), json(JSONPath.eval(out, "$.calls[0].args")));
        List<Long> unlinked = new ArrayList<>();
        for (long id = 21; id <= 25; id++) {
            // down ends with the bill id, so a trailing comma means the downstream bill id now
            // reads as empty.
            if (down(id).endsWith(",")) {
                unlinked.add(id);
            }
        }
        assertEquals(unlinkedIds, JSON.toJSONString(unlinked));
    }

    /** A sale-out bill whose rows go to the same target entry is sent in rounds, keyed sale-out id + round. */
    @ParameterizedTest
    @ValueSource(strings = {"BatchToInStockForXKStdByOmPlugin", "BatchToRedInStockForXKStdByOmPlugin"})
    void repeatedTargetEntriesGoToLaterRounds(String plugin) throws Exception {
        // Receipt 31 has three entries of sale-out 5. Entries 1 and 2 target the same
        // purchase-order entry 7001, and entry 3 targets 7002. Red receipt 32 mirrors this through
        // its source entries 1, 1 and 3.
        given("{'pur_modulereceipt':[{'id':31,'srctype':'1','receipttype':'0','cfmstatus':'B'," + ORG
                + "{'id':1,'poentryid':'7001','saloutentryid':11,'saloutid':5,'downstreambillentryid':'91','downstreambillid':'9'},"
                + "{'id':2,'poentryid':'7001','saloutentryid':12,'saloutid':5},"
                + "{'id':3,'poentryid':'7002','saloutentryid':13,'saloutid':5,'downstreambillentryid':'93','downstreambillid':'9'}]},"
                + "{'id':32,'srctype':'1','receipttype':'1','cfmstatus':'B'," + ORG
                + "{'id':4,'srcbillid':'31','srcbillentryid':'1','saloutentryid':11,'saloutid':5},"
                + "{'id':5,'srcbillid':'31','srcbillentryid':'1','saloutentryid':12,'saloutid':5},"
                + "{'id':6,'srcbillid':'31','srcbillentryid':'3','saloutentryid':13,'saloutid':5}]}]}");
        JSONObject data = (JSONObject) JSONPath.eval(xk(run("joint", P + plugin, "pur_modulereceipt", "31,32", CH)), "$[1].data.data");
        Map<String, Object> groups = new TreeMap<>();
        // Only array values are row groups. The other keys of the payload, such as billstatus, are
        // skipped.
        data.forEach((key, rows) -> {
            if (rows instanceof JSONArray) {
                groups.put(key, JSONPath.eval(rows, "$.srcEntryId"));
            }
        });
        // Sale-out entries 11 and 13 have distinct targets and go in round 1 ('51'). Entry 12
        // repeats the target of entry 11 and goes in round 2 ('52'). The TreeMap fixes the key
        // order for the text comparison.
        assertEquals("{51=[\"11\",\"13\"], 52=[\"12\"]}", groups.toString());
    }

    /** One error in the reply fails the batch: nothing is written back, not even the rows that went through. */
    @ParameterizedTest
    @CsvSource({"BatchToInStockForXKStdByOmPlugin,21,11,审核自动下推采购入库单", "BatchToRedInStockForXKStdByOmPlugin,22,12,审核自动下推采购入库单",
            "BatchToTransferReturnForXKStdByOmPlugin,23,2301,确认自动下推", "BatchToRedTransferReturnForXKStdByOmPlugin,24,2401,确认自动下推"})
    void anErrorInTheReplyWritesNothingBack(String plugin, long id, String key, String text) throws Exception {
        // The key row gets a bill number, while ids '1' and '2' carry errors E1 and E2.
        given("{" + RECEIPTS + "," + reply("{'" + key + "':{'billnumber':'X'},'1':{'error':'E1'},'2':{'error':'E2'}}") + "}");
        String before = down(id);
        // The error texts are joined with no separator, in reply order, behind a message that
        // names the plugin's action.
        assertEquals("kd.bos.exception.KDBizException: 用料收货单" + text + "异常：E1E2",
                run("joint", P + plugin, "pur_modulereceipt", ALL, CH).getString("error"));
        // Receipt id's link is unchanged even though its row came back with a bill number.
        assertEquals(before, down(id));
    }

    /** A failed delete ignores the "already deleted" errors, throws the others joined, and unlinks nothing. */
    @ParameterizedTest
    @ValueSource(strings = {"DeleteToInStockForXKStdByOmPlugin", "DeleteToRedInStockForXKStdByOmPlugin", "DeleteToRedTransferForXKStdByOmPlugin"})
    void failedDeleteThrowsAllButAlreadyDeletedErrors(String plugin) throws Exception {
        String gone = "{'Message':'9001 可能已经被删除。'}";
        given("{" + RECEIPTS + "," + deleted("false,'Errors':[" + gone + "]") + "}");
        String links = down(21) + down(22) + down(23) + down(24);
        // When the only error is the "already deleted" one, the run reports no error.
        assertNull(run("joint", P + plugin, "pur_modulereceipt", ALL, CH).getString("error"));
        given("{" + RECEIPTS + "," + deleted("false,'Errors':[{'Message':'A locked'}," + gone + ",{'Message':'B locked'}]") + "}");
        // The remaining messages are joined in order with no separator, and the "already deleted"
        // one between them is dropped.
        assertEquals("java.lang.RuntimeException: A lockedB locked", run("joint", P + plugin, "pur_modulereceipt", ALL, CH).getString("error"));
        // Compared after both runs, so neither the tolerated failure nor the thrown one unlinked
        // any receipt.
        assertEquals(links, down(21) + down(22) + down(23) + down(24));
    }

    /**
     * The canned reply of the invokeScriptApi2 service. The keys of result are the row ids the
     * plugin matches its write-back to.
     */
    private static String reply(String result) {
        return "'@replies':{'isc.iscb.IscApicService.invokeScriptApi2':{'result':" + result + "}}";
    }

    /**
     * The argument is spliced in right after 'IsSuccess':, so it must start with true or false and
     * may add further keys such as SuccessEntitys or Errors.
     */
    private static String deleted(String resList) {
        return "'@replies':{'isc.iscb.IscFlowService.execute':{'output':{'resList':{'IsSuccess':" + resList + "}}}}";
    }

    /**
     * Round-trips a value through JSON text so that JSONPath results compare equal to the output
     * of JSON.parse.
     */
    private static Object json(Object value) {
        return JSON.parse(JSON.toJSONString(value));
    }

    /** The XK action and payload of the one ISC request sent. */
    private static Object xk(JSONObject out) {
        // Reads only the first recorded call. The '#data' key is quoted in brackets because of its
        // leading #.
        return json(JSONPath.eval(out, "$.calls[0].args[3].data.params['#data']"));
    }

    /** Type, number, entry id and bill id of the downstream bill of the receipt's first entry. */
    private String down(long receipt) throws IOException {
        // Only the first entry is read. A field the entry lacks shows as the text null.
        JSONObject entry = bill("pur_modulereceipt", receipt).getJSONArray("materialentry").getJSONObject(0);
        return entry.getString("downstreambilltype") + "," + entry.getString("downstreambillno") + ","
                + entry.getString("downstreambillentryid") + "," + entry.getString("downstreambillid");
    }
}
