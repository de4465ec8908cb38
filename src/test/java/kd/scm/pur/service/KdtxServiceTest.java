/*
 * Tests three kdtx commands: syncing an order's close status, unauditing and deleting receipts,
 * and updating collaborative orders from their OM orders. Each test seeds data, runs the command,
 * then checks the result's success flag and the stored bills. A shared parameterized case sends
 * the same commands bad parameters. It expects an error message, no success, and the seeded
 * receipt left untouched.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

/** The distributed-transaction services, run through ECServiceHelper. */
class KdtxServiceTest extends JobTestSupport {
    /** A collaborative order PO-1 (4) made from OM order 1, and the field mapping between them. */
    static final String OM = "'pbd_billfieldmapping':[{'id':1,'srcbill':'pm_purorderbill','targetbill':'pur_order',"
            + "'enable':true,'srcentry':'billentry','entryentity':[{'id':2,'srcfield':'billentry.qty','targetfield':'materialentry.qty'},"
            + "{'id':3,'srcfield':'remark','targetfield':'remark'}]}],'pm_purorderbill':[{'id':1,'billno':'PO-1',"
            + "'remark':'om','billentry':[{'id':11,'qty':7},{'id':12,'qty':1.5}]}],'pur_order':[{'id':4,'billno':'PO-1',"
            + "'logstatus':'A','materialentry':[{'id':41,'poentryid':'11','qty':5},{'id':42,'poentryid':'12','qty':1}]}]";
    static final String LINK = "{'source':'pm_purorderbill','sourceBill':1,'target':'pur_order','targetBill':4}";

    /** The order took the OM order's values and the confirm and logistics statuses went back to it. */
    static void assertOmUpdate(JSONObject order, JSONObject out) {
        // The expected sumqty 8.5 is 7 + 1.5, the OM rows' quantities mapped onto
        // materialentry.qty, and it replaces the order's own 5 + 1.
        assertEquals("om|8.5|B|7|1.5", order.get("remark") + "|" + order.get("sumqty") + "|" + order.get("cfmstatus") + "|"
                + order.getJSONArray("materialentry").getJSONObject(0).get("qty") + "|"
                + order.getJSONArray("materialentry").getJSONObject(1).get("qty"));
        // endsWith allows earlier calls. The last two must send confirm status B and then
        // logistics status A, which matches the order's logstatus, both for OM order id 1.
        assertTrue(out.getString("calls").endsWith("{\"service\":\"scmc.pm.PmSupColService.upOrderConfirmStatus\","
                + "\"args\":[{\"ids\":[1],\"status\":\"B\"}]},{\"service\":\"scmc.pm.PmSupColService.upLogisticsStatus\","
                + "\"args\":[{\"ids\":[1],\"status\":\"A\"}]}]"), out.getString("calls"));
    }

    @Test
    void closeStatusSynced() throws Exception {
        // Both rows belong to collaborative order 9, so the params key the close data by '9'. The
        // extra key '92' names the second row's poentryid.
        given("{'pur_order':[{'id':4,'billstatus':'C','materialentry':[{'id':41,'pobillid':'9','poentryid':'91','entrystatus':'A'},"
                + "{'id':42,'pobillid':'9','poentryid':'92','entrystatus':'A'}]}]}");
        JSONObject out = run("kdtx", "OrderCloseService",
                "{'9':{'closeStatus':'0','alertDate':'2024-03-01 10:00:00','closer':'55','92':'0'}}");
        assertEquals(true, out.getJSONObject("result").get("success"));
        JSONObject order = bill("pur_order", 4);
        // Close status '0' is expected to turn billstatus C into D, store closer 55 as an id
        // object and copy alertDate into closedate.
        assertEquals("D|{\"id\":55}|2024-03-01 10:00:00", order.get("billstatus") + "|" + order.get("closer") + "|" + order.get("closedate"));
        JSONObject row = order.getJSONArray("materialentry").getJSONObject(1);
        // Only row 42 has its poentryid 92 listed with '0'; it gets entry status B and the row
        // closer fields, while row 41 keeps A.
        assertEquals("B|{\"id\":55}|2024-03-01 10:00:00", row.get("entrystatus") + "|" + row.get("rowcloser") + "|" + row.get("rowclosedate"));
        assertEquals("A", order.getJSONArray("materialentry").getJSONObject(0).get("entrystatus"));
    }

    @Test
    void unauditAndDeleteByIds() throws Exception {
        given("{'pur_receipt':[{'id':1,'billstatus':'C'},{'id':2,'billstatus':'C'}]}");
        // Ids are passed as strings, and only receipt 1 is named, so receipt 2 must survive.
        JSONObject out = run("kdtx", "PurEntityUnAuditService", "{'entityName':'pur_receipt','ids':['1']}");
        assertEquals(true, out.getJSONObject("result").get("success"));
        // The receipt is removed outright, so bill finds nothing rather than a changed status.
        assertNull(bill("pur_receipt", 1));
        assertNotNull(bill("pur_receipt", 2));
    }

    @Test
    void ordersUpdatedFromOm() throws Exception {
        given("{'@links':[" + LINK + "]," + OM + "}");
        // The order is found by its billno PO-1, which both bills share.
        JSONObject out = run("kdtx", "IPurOrderOmUpdateService", "{'orderParams':{'billnos':['PO-1']}}");
        assertEquals(true, out.getJSONObject("result").get("success"));
        assertOmUpdate(bill("pur_order", 4), out);
    }

    /**
     * Failing cases: an empty object; a close for order 9 that no seeded bill holds; an unaudit
     * without ids; and an unaudit of receipt 7, which does not exist.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"OrderCloseService|{}|接口参数异常为空。",
            "OrderCloseService|{'9':{'closeStatus':'0'}}|根据入参没有查询到协同订单数据。",
            "PurEntityUnAuditService|{'entityName':'pur_receipt'}|传入接口参数没有ids数据。",
            "PurEntityUnAuditService|{'entityName':'pur_receipt','ids':['7']}|反审核删除失败。",
            "IPurOrderOmUpdateService|{}|接口参数异常为空。"})
    void parameterErrors(String service, String params, String message) throws Exception {
        given("{'pur_receipt':[{'id':1,'billstatus':'C'}]}");
        // The message may appear anywhere in the output text. The second check rules out a
        // reported success alongside it.
        String out = run("kdtx", service, params).toString();
        assertTrue(out.contains(message), out);
        assertFalse(out.contains("\"success\":true"), out);
        // Receipt 1 is seeded in every case so this check shows that a failed command changed no
        // data.
        assertEquals("C", bill("pur_receipt", 1).get("billstatus"));
    }
}
