/*
 * Tests the two acceptance-bill commands. acceptApplyToPuracceptbill pushes order rows into a new
 * acceptance bill through a seeded rule and writes the bill's number back to the application rows.
 * acceptApplyDelPuracceptbill deletes acceptance bills and blanks that number on every row that
 * carries it. Both report success under the key succed.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** Acceptance bills pushed from order rows for acceptance applications, and deleted again. */
class PurAcceptApplyToPuracceptbillServiceTest extends JobTestSupport {
    private static final String S = "IPurAcceptApplyToPuracceptbillService";

    @Test
    void acceptanceBillsPushed() throws Exception {
        // The rule copies each order row's applyentry into soubillentryid, tying rows 11 and 12 to
        // application rows 21 and 22. The attachment belongs to order 1.
        given("{'@rules':[{'id':'r','source':'pm_purorderbill','target':'pm_puracceptbill','sourceEntry':'billentry',"
                + "'targetEntry':'billentry','entryFields':{'soubillentryid':'applyentry'}}],"
                + "'pm_purorderbill':[{'id':1,'billentry':[{'id':11,'applyentry':21},{'id':12,'applyentry':22}]}],"
                + "'pur_accept_apply':[{'id':2,'materialentry':[{'id':21},{'id':22}]}],"
                + "'bos_attachment':[{'id':3,'entity':'pm_purorderbill','billid':1,'panel':'attachmentpanel'}]}");
        // pushOrderData pushes rows 11 and 12 of order 1. salOutEntryIds names application rows 21
        // and 22, which receive the new number.
        String args = "[{'sourceEntity':'pm_purorderbill','targetEntity':'pm_puracceptbill','billstatus':'B',"
                + "'pushOrderData':{'@longmap':{'1':[11,12]}},'salOutEntryIds':{'@set':['21','22']},'rowSalOutInfoMap':{'11':[{'q':'5'}]}}]";
        JSONObject out = run("service", S, "acceptApplyToPuracceptbill", args);
        JSONObject result = out.getJSONObject("result");
        assertEquals(true, result.get("succed"));
        // The new bill's id is read from the result because it is generated during the run.
        long id = result.getJSONArray("data").getLongValue(0);
        JSONObject accept = bill("pm_puracceptbill", id);
        assertEquals("B|2", accept.get("billstatus") + "|" + accept.getJSONArray("billentry").size());
        String no = accept.getString("billno");
        // Both application rows carry the generated billno, so the expected text is built from the
        // stored bill.
        assertEquals("[{\"id\":21,\"autorecbillno\":\"" + no + "\"},{\"id\":22,\"autorecbillno\":\"" + no + "\"}]",
                bill("pur_accept_apply", 2).getString("materialentry"));
        // A second attachment record now points at the new bill, while the order's original stays
        // first.
        assertEquals(id, data().getJSONArray("bos_attachment").getJSONObject(1).getLongValue("billid"));
        assertEquals("[{\"service\":\"op.attrpush.pur_accept_apply\",\"args\":[2]}]", out.getString("calls"));
        // Running the same arguments again must create another bill with its own id.
        long next = run("service", S, "acceptApplyToPuracceptbill", args).getJSONObject("result").getJSONArray("data").getLongValue(0);
        assertNotEquals(no, bill("pm_puracceptbill", next).getString("billno")); // a later run numbers its bill anew
    }

    @Test
    void acceptanceBillsDeletedAndNumbersCleared() throws Exception {
        // AC-1 is written on both an application row and a sale-out row, so deleting bill 1 must
        // blank it in both places.
        given("{'pm_puracceptbill':[{'id':1,'billno':'AC-1'}],"
                + "'pur_accept_apply':[{'id':2,'materialentry':[{'id':21,'autorecbillno':'AC-1'}]}],"
                + "'pur_saloutstock':[{'id':3,'materialentry':[{'id':31,'autorecbillno':'AC-1'}]}]}");
        JSONObject out = run("service", S, "acceptApplyDelPuracceptbill", "[{'imReceiveBillIds':{'@set':[1]},'imReceiveBillNo':{'@set':['AC-1']}}]");
        assertEquals(true, out.getJSONObject("result").get("succed"));
        assertNull(bill("pm_puracceptbill", 1));
        // Cleared numbers become empty strings; the key is not removed.
        assertEquals("", bill("pur_accept_apply", 2).getJSONArray("materialentry").getJSONObject(0).get("autorecbillno"));
        assertEquals("", bill("pur_saloutstock", 3).getJSONArray("materialentry").getJSONObject(0).get("autorecbillno"));
    }
}
