/*
 * Drives the IBillGenericService calls through svc, which sends a method name and a JSON argument
 * array to run after given has loaded a set of bills. Results and stored bills are then read back
 * and compared as JSON text with eq or assertEquals. Each test starts from its own given data.
 * Several tests call a method more than once to check how state kept between calls affects later
 * calls.
 */
package kd.scm.pur.service;

import static kd.scm.pur.service.BillGenericServiceTest.eq;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The rules, branches and error paths of BillGenericService. */
class BillGenericServiceRulesTest extends JobTestSupport {

    /**
     * Every call goes to the IBillGenericService service; the tests read result, error and calls
     * from the returned object.
     */
    JSONObject svc(String method, String args) {
        return run("service", "IBillGenericService", method, args);
    }

    Object row(String entity, long id, String field) throws Exception {
        // Reads only the first materialentry row, so the tests keep a single row wherever they use
        // it.
        return bill(entity, id).getJSONArray("materialentry").getJSONObject(0).get(field);
    }

    /** Each call of the wrong shape, or on no matching bill, ends with success false and its message. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "updatePurWriteOffStatus|[{}]|{'success':false,'message':'传入参数为空。'}",
        "updatePurWriteOffStatus|[{'type':'1'}]|{'success':false,'message':'传入参数的结构不符合接口要求。'}",
        "updatePurWriteOffStatus|[{'type':'2','dataMap':{'pur_receipt':{'@set':['IM']}}}]"
            + "|{'success':false,'message':'传入参数的“冲销类型”不在“协同应用”限定的范围内。'}",
        "updatePurWriteOffStatus|[{'type':'0','dataMap':{}}]|{'success':false,'message':'传入的待处理单据集合为空。'}",
        "updatePurCloseStatus|[{}]|{'success':false,'message':'传入参数为空。'}",
        "updatePurCloseStatus|[{'8':{'closeStatus':'0'}}]|{'success':false,'message':'根据传入参数没有查询到“协同订单”数据。'}",
        "upPurOrderCfmstatus|[{'ids':[1]}]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "upPurOrderCfmstatus|[{'ids':[1],'status':'B'}]|{'success':false,'message':'无可用的数据处理，状态更新失败。'}",
        "purOrderBillActiveToPurOrderOp|[null]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "unAuditAndDeleteBill|[{'ids':[],'entityName':'pur_pay'}]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "unAuditAndDeletePurModuleList|[{'ids':['1']}]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "updatePurModulereceiptDownStreamData|[{}]|{'success':false,'message':'param error'}",
        "updatePurModulereceiptDownStreamData|[{'7':{'billno':'X'}}]|{'success':false,'message':'param error'}",
        "updatePurModuleConsumeDownStreamData|[{'7':{'billno':'X'}}]|{'success':false,'message':'param error'}",
        "updateChasingPlanPurConfirmStatus|[{}]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "updateChasingPlanPurConfirmStatus|[{'list':[{'billentryid':'7'}]}]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "writeBackPurOrderSumRetQty|[{}]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "writeBackPurOrderSumRetQty|[{'7':{'sumrecretqty':1.5}}]|{'success':false,'message':'请检查所传递的参数是否正确。'}",
        "updateReturnReqCfmStatus|[{'status':'B'}]|false",
        "updateReturnReqCfmStatus|[{'ids':[7],'status':'B'}]|true",
    })
    void errorPaths(String method, String args, String expected) throws Exception {
        // The same pur_order row is seeded for every case, so the final assertion can show that no
        // error path changed it.
        given("{" + BillGenericServiceTest.CQ + "'pur_order':[{'id':1,'billstatus':'D','materialentry':[{'id':11,'pobillid':'9','poentryid':'9'}]}]}");
        JSONObject out = svc(method, args);
        // An error path is a returned failure, not an exception, so the error field stays empty.
        assertNull(out.get("error"));
        eq(expected, out.get("result"));
        // The stored order must still equal the seeded one, field for field.
        eq("{'id':1,'billstatus':'D','materialentry':[{'id':11,'pobillid':'9','poentryid':'9'}]}", bill("pur_order", 1));
    }

    /**
     * A write-off ("1") takes quantities back once, a reversal ("0") restores them once, and only after a write-off:
     * the direction is kept with the data between runs, so a new data file starts without it.
     */
    @Test
    void writeOffDirectionCache() throws Exception {
        // Order entry 9 starts with 6 received, matching the receipt's qty of 6, so one write-off
        // brings it to 0 and one reversal brings it back to 6.
        String data = "{'pur_order':[{'id':1,'materialentry':[{'id':11,'poentryid':'9','sumrecqty':6,'sumrecbaseqty':6}]}],"
                + "'pur_receipt':[{'id':2,'billno':'WOC-RC','materialentry':[{'id':21,'srcbillid':'IM1','poentryid':'9','qty':6,'baseqty':6}]}]}";
        given(data);
        // Pairs of type and expected sumrecqty: a reversal before any write-off changes nothing, a
        // repeated write-off or reversal is ignored, and each switch of direction moves 6 once.
        String[][] steps = {{"0", "6"}, {"1", "0"}, {"1", "0"}, {"0", "6"}, {"0", "6"}, {"1", "0"}, {"1", "0"}};
        for (int i = 0; i < steps.length; i++) {
            String[] step = steps[i];
            // Reloading resets sumrecqty to 6, so the expected 0 shows that the write-off in the
            // new data file was applied instead of being skipped as a repeat.
            if (i == steps.length - 1) {
                given(data); // the same bill in a new data file: its write-off takes the quantities back again
            }
            svc("updatePurWriteOffStatus", "[{'type':'" + step[0] + "','dataMap':{'pur_receipt':{'@set':['IM1']}}}]");
            // The receipt's writeoffflag follows the last type sent, even when the quantities did
            // not move.
            assertEquals(step[0], bill("pur_receipt", 2).get("writeoffflag"));
            assertEquals(Integer.valueOf(step[1]), row("pur_order", 1, "sumrecqty"), "after type " + step[0]);
        }
    }

    /** Each bill of a batch goes by its own direction: only the one not yet written off takes its quantities back. */
    @Test
    void writeOffBatchPerBill() throws Exception {
        // Order entry 9 holds 5 received, the sum of receipt A's 2 and receipt B's 3.
        given("{'pur_order':[{'id':1,'materialentry':[{'id':11,'poentryid':'9','sumrecqty':5,'sumrecbaseqty':5}]}],'pur_receipt':["
                + "{'id':2,'billno':'WOB-A','materialentry':[{'id':21,'srcbillid':'IM1','poentryid':'9','qty':2,'baseqty':2}]},"
                + "{'id':3,'billno':'WOB-B','materialentry':[{'id':31,'srcbillid':'IM2','poentryid':'9','qty':3,'baseqty':3}]}]}");
        svc("updatePurWriteOffStatus", "[{'type':'1','dataMap':{'pur_receipt':{'@set':['IM1']}}}]");
        // 5 minus A's 2 leaves 3.
        assertEquals(3, row("pur_order", 1, "sumrecqty"));
        svc("updatePurWriteOffStatus", "[{'type':'1','dataMap':{'pur_receipt':{'@set':['IM1','IM2']}}}]");
        // A was already written off, so only B's 3 comes off, leaving 0.
        assertEquals(0, row("pur_order", 1, "sumrecqty"));
    }

    /** A failure while the bills are handled is reported with success false. */
    @Test
    void writeOffFailureReported() throws Exception {
        given("{}");
        // Here dataMap's pur_receipt is a plain array instead of the @set form the other tests
        // use, and the reported message names java.util.Set.
        JSONObject result = svc("updatePurWriteOffStatus", "[{'type':'1','dataMap':{'pur_receipt':['IM1']}}]").getJSONObject("result");
        assertEquals(false, result.get("success"));
        assertTrue(result.getString("message").contains("java.util.Set"), result.getString("message"));
    }

    /** Module deliveries get the flag but take no part in the check and invoice pass. */
    @Test
    void writeOffModuleDelivery() throws Exception {
        given("{'pur_moduledelivery':[{'id':1,'billno':'WOM-MD','materialentry':[{'id':11,'srcbillid':'IMD'}]}],"
                + "'pur_check':[{'id':2,'billno':'WOM-CK','materialentry':[{'id':21,'srcbillid':'1'}]}]}");
        svc("updatePurWriteOffStatus", "[{'type':'1','dataMap':{'pur_moduledelivery':{'@set':['IMD']}}}]");
        assertEquals("1", bill("pur_moduledelivery", 1).get("writeoffflag"));
        // The pur_check row whose srcbillid points to module delivery 1 gets no flag.
        assertNull(row("pur_check", 2, "writeoffflag"));
    }

    /** Pay bills and other entities both report a failed delete; only module lists return the deleted ids. */
    @Test
    void unAuditAndDeleteFailures() throws Exception {
        given("{'pur_pay':[{'id':1,'billstatus':'C'}],'pur_modulelist':[{'id':3,'billstatus':'C'}]}");
        // Id 99 is not in the data, so the call fails, yet bill 1 is gone afterwards, as the end
        // of the test checks.
        JSONObject pay = svc("unAuditAndDeleteBill", "[{'ids':[1,99],'entityName':'pur_pay'}]").getJSONObject("result");
        assertEquals(false, pay.get("success"));
        assertTrue(pay.getString("message").endsWith("pur_pay 99 does not exist"), pay.getString("message"));
        assertNull(pay.get("ids"));
        JSONObject list = svc("unAuditAndDeleteBill", "[{'ids':[3,98],'entityName':'pur_modulelist'}]").getJSONObject("result");
        // For module lists, the failure map also lists the deleted id 3 next to the message naming
        // the missing 98.
        eq("{'success':false,'ids':[3],'message':'“反审核删除单据接口”执行失败，失败原因：pur_modulelist 98 does not exist。'}", list);
        assertNull(bill("pur_pay", 1));
        assertNull(bill("pur_modulelist", 3));
    }

    /** Without the supply-chain connector nothing is updated: a status update still succeeds, an order change fails. */
    @Test
    void withoutCqConfig() throws Exception {
        // This data has no CQ entry, unlike errorPaths, which prepends BillGenericServiceTest.CQ.
        given("{'pur_order':[{'id':1,'billstatus':'C','cfmstatus':'A','remark':'old'}],'pm_xpurorderbill':[{'id':2,'remark':'new'}],"
                + "'pur_ordchange':[{'id':3,'sourcebillid':'2'}]}");
        eq("{'success':true}", svc("upPurOrderCfmstatus", "[{'ids':[1],'status':'B'}]").get("result"));
        JSONObject out = svc("purOrderBillActiveToPurOrderOp", "[{'@longmap':{'1':{'@bill':{'entity':'pm_xpurorderbill','id':2}}}}]");
        assertEquals(false, out.getJSONObject("result").get("success"));
        // The empty calls list and the unchanged remark show that the order change reached
        // nothing.
        eq("[]", out.get("calls"));
        eq("{'id':1,'billstatus':'C','cfmstatus':'A','remark':'old'}", bill("pur_order", 1));
    }

    /** getOrderSource answers "from JD", isFromEc "not self"; orders not found are left out or false. */
    @Test
    void orderSourceBranches() throws Exception {
        given("{'mal_order':[{'id':1,'platform':'jd'},{'id':2,'platform':'self'},{'id':4,'platform':'jdpro'}]}");
        // Only platform value jd gives true; self and jdpro give false, and the missing id 3 is
        // left out.
        eq("{'1':true,'2':false,'4':false}", svc("getOrderSource", "[[1,2,3,4]]").get("result"));
        eq("{}", svc("getOrderSource", "[[]]").get("result"));
        // isFromEc instead answers true for the jdpro order 4 and false for the missing 3.
        assertEquals(true, svc("isFromEc", "[4]").get("result"));
        assertEquals(false, svc("isFromEc", "[3]").get("result"));
    }

    /** "1" reopens, another value leaves the header but closes lines, no closeStatus skips the lines. */
    @Test
    void closeStatusBranches() throws Exception {
        given("{'pur_order':[{'id':1,'billstatus':'D','closer':{'id':5},'closedate':'2024-01-01','materialentry':["
                + "{'id':11,'pobillid':'9','poentryid':'91','entrystatus':'B','rowcloser':{'id':5}},{'id':12,'pobillid':'9','poentryid':'92','entrystatus':'A'}]}]}");
        svc("updatePurCloseStatus", "[{'9':{'closeStatus':'1','91':'1'}}]");
        eq("{'id':1,'billstatus':'C','closer':{'id':0},'materialentry':[{'id':11,'pobillid':'9','poentryid':'91','entrystatus':'A'},"
                + "{'id':12,'pobillid':'9','poentryid':'92','entrystatus':'A'}]}", bill("pur_order", 1));
        svc("updatePurCloseStatus", "[{'9':{'closeStatus':'5','92':'0'}}]");
        assertEquals("C", bill("pur_order", 1).get("billstatus"));
        assertEquals("B", bill("pur_order", 1).getJSONArray("materialentry").getJSONObject(1).get("entrystatus"));
        svc("updatePurCloseStatus", "[{'9':{'91':'0'}}]");
        assertEquals("A", row("pur_order", 1, "entrystatus"));
    }

    /** Without apbillnos every tracked line is released; an empty request is refused. */
    @Test
    void invoicePayFlagRelease() throws Exception {
        given("{'@links':[{'source':'im_purreceivebill','sourceBill':1,'sourceEntry':11,'target':'pur_receipt','targetBill':2,'targetEntry':21}],"
                + "'pur_invoice':[{'id':3,'entryentity1':[{'id':31,'srcentryid1':'21','isentrypay':'1','entrypaybillno':'P8','entrypaytype':'1'}]}]}");
        svc("updatePurInvoiceEntry", "[{'im_purreceivebill':{'@longmap':{'1':[11]}}}]");
        // isentrypay becomes 2, and the pay bill number and pay type are blanked.
        eq("{'id':31,'srcentryid1':'21','isentrypay':'2','entrypaybillno':'','entrypaytype':''}",
                bill("pur_invoice", 3).getJSONArray("entryentity1").get(0));
        // An empty map throws, which surfaces as a KDException in error rather than as a result.
        assertTrue(svc("updatePurInvoiceEntry", "[{}]").getString("error").startsWith("kd.bos.exception.KDException"));
    }

    /** A push without its conversion rule fails and saves nothing. */
    @Test
    void payApplyPushWithoutRule() throws Exception {
        // No @rules entry from ap_payapply to pur_payapply exists in this data.
        given("{'ap_payapply':[{'id':1,'entry':[{'id':11}]}]}");
        assertEquals(false, svc("pushBillToPurPayApply", "[{'id':1,'entryids':[11]}]").getJSONObject("result").get("success"));
        assertNull(data().get("pur_payapply"));
    }

    /** A push split into two bills numbers them base_1, base_2, all audited; a later push of one bill keeps a new number of its own. */
    @Test
    void payApplySplitPushRenumbering() throws Exception {
        // The rule splits by payee, so entries 11 (payee A) and 12 (payee B) land in separate
        // bills.
        given("{'@rules':[{'id':'850607165197528064','source':'ap_payapply','target':'pur_payapply','sourceEntry':'entry',"
                + "'targetEntry':'entry','splitBy':'payee'}],'ap_payapply':[{'id':1,'entry':[{'id':11,'payee':'A'},{'id':12,'payee':'B'},{'id':13,'payee':'A'}]}]}");
        assertEquals(true, svc("pushBillToPurPayApply", "[{'id':1,'entryids':[11,12]}]").getJSONObject("result").get("success"));
        JSONArray bills = data().getJSONArray("pur_payapply");
        assertEquals(2, bills.size());
        String first = bills.getJSONObject(0).getString("billno");
        String base = first.substring(0, first.lastIndexOf("_"));
        for (int i = 0; i < 2; i++) {
            JSONObject bill = bills.getJSONObject(i);
            // Expected values are base_1|C|A, then base_2|C|B.
            assertEquals(base + "_" + (i + 1) + "|C|" + "AB".charAt(i),
                    bill.get("billno") + "|" + bill.get("billstatus") + "|" + bill.getJSONArray("entry").getJSONObject(0).get("payee"));
        }
        svc("pushBillToPurPayApply", "[{'id':1,'entryids':[13]}]");
        String single = data().getJSONArray("pur_payapply").getJSONObject(2).getString("billno");
        // The single-bill push of entry 13 gets a number that neither starts with base nor ends in
        // _1.
        assertTrue(!single.startsWith(base) && !single.endsWith("_1"), single);
    }
}
