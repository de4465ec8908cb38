/*
 * Checks that deleting receipts of a business type flagged malpurchasing sends their sales-out
 * entry ids to the scp write-back service in a single call.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.scm.pur.service.JobTestSupport;

/** Deleted mall-purchasing receipts write back their sales-out entries. */
class ReceiptDeleteTest extends JobTestSupport {
    @Test
    void sendsSalOutEntriesOfMallPurchasingReceipts() throws Exception {
        given("{'bd_biztype':[{'id':33,'malpurchasing':true},{'id':32}],"
                + "'pur_receipt':[{'id':51,'businesstype':{'id':33},'materialentry':[{'id':1,'saloutentryid':11},{'id':2,'saloutentryid':11},{'id':3,'saloutentryid':12}]},"
                + "{'id':52,'businesstype':{'id':32},'materialentry':[{'id':4,'saloutentryid':13}]}]}");
        // Receipt 51 (type 33) has sales-out entries 11, 11 and 12, which are sent as the set
        // [11,12]. Receipt 52 is of type 32 without the flag and adds nothing.
        assertEquals(JSON.parse("[{'service':'scm.scp.IPurSalOutStockToReceive.receiptDeleteWriteBackSalOutStock','args':[{'saloutEntryIdSet':[11,12]}]}]"),
                JSON.parse(run("joint", "kd.scm.pur.service.jointplugin.PurReceiptDeleteForGoodsPurchasing", "pur_receipt", "51,52", "{}").getString("calls")));
    }
}
