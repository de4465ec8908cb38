/*
 * Runs the unconfirm plugin on module receipts 21 and 22. It checks that one request groups
 * downstream bill ids by bill type, and that after the successful reply receipt 21's rows lose
 * every downstream field.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.scm.pur.service.JobTestSupport;

/** Unconfirming module receipts deletes their downstream bills and unlinks them. */
class ModuleReceiptJointPluginTest extends JobTestSupport {
    @Test
    void unConfirmDeletesTheDownstreamBillsAndUnlinksThem() throws Exception {
        String s = "scmc.im.PurModuleReceiptService.unConfirmDeleteDownStreamBill";
        // Row 2 has an id but no number. Receipt 22's only row has id '0', so only receipt 21 is
        // sent.
        given("{'pur_modulereceipt':[{'id':21,'cfmstatus':'B','materialentry':[{'id':1,'downstreambilltype':'CGRK','downstreambillno':'IN-1',"
                + "'downstreambillid':'9001','downstreambillentryid':'9002'},{'id':2,'downstreambilltype':'CGRK','downstreambillid':'9003'}]},"
                + "{'id':22,'cfmstatus':'B','materialentry':[{'id':3,'downstreambillid':'0'}]}],'@replies':{'" + s + "':{'success':true}}}");
        assertEquals(JSON.parse("[{'service':'" + s + "','args':[{'receiptIds':[21],'downStreamBills':{'CGRK':['9001','9003']}}],"
                + "'reply':{'success':true}}]"), JSON.parse(run("joint", "kd.scm.pur.service.jointplugin.PurModuleReceiptUnConfirmStdForOmSelfPlugin",
                "pur_modulereceipt", "21,22", "{}").getString("calls")));
        // Row 2's missing number and entry id also come back as empty strings.
        assertEquals(JSON.parse("[{'id':1,'downstreambilltype':'','downstreambillno':'','downstreambillid':'','downstreambillentryid':''},"
                + "{'id':2,'downstreambilltype':'','downstreambillno':'','downstreambillid':'','downstreambillentryid':''}]"),
                bill("pur_modulereceipt", 21).getJSONArray("materialentry"));
    }
}
