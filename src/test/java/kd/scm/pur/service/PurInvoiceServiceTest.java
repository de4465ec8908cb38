/*
 * Tests invoice services: building public reimbursement bills from invoices through a push rule,
 * and refusing claims beyond a receipt entry's remaining amount or invoices from different
 * suppliers. It also tests setting and clearing the payment bill numbers on invoice rows when
 * reimbursement bills are saved or deleted. Finally it tests applying e-commerce invoice results
 * to orders and invoices. PUSH supplies the rule and the receipt for every push case. invoice
 * builds a pur_invoice bill with a chosen id, supplier and amount.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

/** Reimbursement bills from invoices and the invoice write-backs; e-commerce invoice results. */
class PurInvoiceServiceTest extends JobTestSupport {
    /**
     * The rule maps the receipt total 791 to approveamount and payee to accountentry. For each row
     * it maps the id and taxamount 113 into the expense row. The trailing comma lets tests append
     * more entities.
     */
    private static final String PUSH = "'@rules':[{'id':'r','source':'pur_receipt','target':'er_publicreimbursebill',"
            + "'sourceEntry':'materialentry','targetEntry':'expenseentryentity','fields':{'approveamount':'sumloctaxamount',"
            + "'accountentry':'payee'},'entryFields':{'wbsrcentryid':'id','expenseamount':'taxamount'}}],"
            + "'pur_receipt':[{'id':1,'billno':'RC-1','sumloctaxamount':791,'payee':[{'id':5}],"
            + "'materialentry':[{'id':11,'taxamount':113,'poentryid':'P1'}]}],";
    /**
     * %d1 and %d2 append a digit to the invoice id, so invoice 2 has rows 21 and 22. The first row
     * points at receipt 1 row 11 and e-commerce order 9.
     */
    private static final String INVOICE = "{'id':%d,'billstatus':'C','supplier':{'id':%d},'entryentity1':[{'id':%d1,"
            + "'taxamount1':%s,'srcbillid1':'1','inbillno1':'RC-1','srcentryid1':'11','poentryid1':'P1','ecorder':9}],"
            + "'entryentity':[{'id':%d2,'invoicetype':{'id':41,'number':'VAT'},'invno':'N1'}]}";

    private static String invoice(int id, int supplier, String amount) {
        // The id fills three slots: the bill and both row ids. For example, invoice(3, 2, "20")
        // gives bill 3 of supplier 2, rows 31 and 32, with taxamount1 20.
        return String.format(INVOICE, id, supplier, id, amount, id);
    }

    @Test
    void reimbursementBillFromInvoice() throws Exception {
        // Order 9 on platform cg carries invoice N1, and er_invoicetype 51 shares the number VAT
        // with the invoice's type 41.
        given("{" + PUSH + "'mal_ecplatform':[{'id':1,'number':'cg','orderentity':'mal_cgorder'}],"
                + "'mal_cgorder':[{'id':9,'invoiceid':'N1','invoiceamount':100.00,'invoicetax':13.00}],"
                + "'er_invoicetype':[{'id':51,'number':'VAT'}],'pur_invoice':[" + invoice(2, 1, "80") + "]}");
        // The single argument is a list holding one list of invoice ids.
        JSONObject out = run("service", "IPurInvoiceService", "generatePublicReimburseBill", "[[2]]");
        long id = out.getJSONObject("result").getJSONArray("targetBillIds").getLongValue(0);
        JSONObject er = bill("er_publicreimbursebill", id);
        JSONObject exp = er.getJSONArray("expenseentryentity").getJSONObject(0);
        JSONObject inv = er.getJSONArray("invoiceentry").getJSONObject(0);
        JSONObject link = er.getJSONArray("invoiceandexpense").getJSONObject(0);
        JSONObject acc = er.getJSONArray("accountentry").getJSONObject(0);
        // The expense row takes the receipt row's id 11 and taxamount 113 from the rule, plus the
        // invoice's type number and invoice number.
        assertEquals("11|113|VAT|N1", exp.get("wbsrcentryid") + "|" + exp.get("expenseamount") + "|"
                + exp.get("invoicetypeitem") + "|" + exp.get("invoiceno_entry"));
        // The type id is 51, the er_invoicetype found by the number VAT, not the invoice's own 41.
        // A missing invoice code is stored as '-'.
        assertEquals("N1|51|-", inv.get("invoiceno") + "|" + inv.getJSONObject("invoicetypeid").get("id") + "|" + inv.get("invoicecode"));
        // Compared by value, so the stored scale, such as 13 or 13.00, does not matter.
        assertEquals(0, new BigDecimal(inv.getString("alltaxrate")).compareTo(new BigDecimal(13)));
        assertEquals(exp.getString("id") + "|" + inv.getString("id"), link.get("expenseentryid") + "|" + link.get("invoiceentryid"));
        // 113 is the receipt row's taxamount and 791 the receipt's sumloctaxamount. The account
        // row carries the first in the ori fields and the second in the others.
        assertEquals("113|791|113|791", acc.get("orireceiveamount") + "|" + acc.get("receiveamount") + "|"
                + acc.get("oriaccnotpayamount") + "|" + acc.get("accnotpayamount"));
    }

    /** A line whose order has no invoice number is linked to no invoice row, not even one without a number. */
    @Test
    void lineWithoutInvoiceNumberLinksNothing() throws Exception {
        // Order 9 has no invoiceid, and the replace removes the invoice row's invno, so neither
        // side has a number.
        given("{" + PUSH + "'mal_ecplatform':[{'id':1,'number':'cg','orderentity':'mal_cgorder'}],'mal_cgorder':[{'id':9}],"
                + "'pur_invoice':[" + invoice(2, 1, "80").replace(",'invno':'N1'", "") + "]}");
        JSONObject out = run("service", "IPurInvoiceService", "generatePublicReimburseBill", "[[2]]");
        JSONObject er = bill("er_publicreimbursebill", out.getJSONObject("result").getJSONArray("targetBillIds").getLongValue(0));
        // Two missing numbers must not count as a match, so the link row gets no invoice entry id.
        assertNull(er.getJSONArray("invoiceandexpense").getJSONObject(0).get("invoiceentryid"));
    }

    /** Earlier bills of the receipt entry (30 + 50 of 113) leave 33 for both invoices (x + 20); suppliers must be one. */
    @ParameterizedTest
    @CsvSource({"13.004,1,", "14,1,不满足校验", "10,2,请选择同一个供应商"})
    void refusesOverClaimsAndMixedSuppliers(String amount, int supplier, String error) throws Exception {
        // Bills 7 and 8 already claim 30 and 50 from receipt row 11 through links, leaving 113 -
        // 80 = 33.
        given("{" + PUSH + "'@links':[{'source':'pur_receipt','sourceBill':1,'sourceEntry':11,'target':'er_publicreimbursebill',"
                + "'targetBill':7,'targetEntry':71},{'source':'pur_receipt','sourceBill':1,'sourceEntry':11,"
                + "'target':'er_publicreimbursebill','targetBill':8,'targetEntry':81}],'er_publicreimbursebill':["
                + "{'id':7,'expenseentryentity':[{'id':71,'expenseamount':30,'wbsrcentryid':'11'}]},"
                + "{'id':8,'expenseentryentity':[{'id':81,'expenseamount':50,'wbsrcentryid':'11'}]}],'pur_invoice':["
                + invoice(2, 1, amount) + "," + invoice(3, supplier, "20") + "]}");
        // 13.004 + 20 exceeds 33 by 0.004 and is accepted. 14 + 20 = 34 is refused. 10 + 20 would
        // fit, but the second invoice is from supplier 2.
        JSONObject out = run("service", "IPurInvoiceService", "generatePublicReimburseBill", "[[2,3]]");
        // An empty third CSV column arrives as null and marks the accepted case; only that case
        // may lack an error key.
        assertEquals(error == null, !out.containsKey("error"), out.toString());
        assertTrue(error == null || out.getString("error").contains(error), out.toString());
        // A refusal leaves the two seeded bills; acceptance adds one bill for both invoices.
        assertEquals(error == null ? 3 : 2, data().getJSONArray("er_publicreimbursebill").size());
    }

    @Test
    void invoicesReleasedAfterBillDeleted() throws Exception {
        // Only row 11 is paid by ER-1. Row 12 (ER-2) and bill 2's row (ER-7) must stay as they
        // are.
        given("{'pur_invoice':[{'id':1,'entryentity1':[{'id':11,'isentrypay':'1','entrypaytype':'2','entrypaybillno':'ER-1'},"
                + "{'id':12,'isentrypay':'1','entrypaytype':'2','entrypaybillno':'ER-2'}]},"
                + "{'id':2,'entryentity1':[{'id':21,'isentrypay':'1','entrypaytype':'2','entrypaybillno':'ER-7'}]}]}");
        run("service", "IPurInvoiceService", "writeBackPurInvAfterDelErPublicReimburse", "['ER-1']");
        // The released row keeps its keys in order, with all three payment fields set to empty
        // strings.
        assertEquals("{\"id\":11,\"isentrypay\":\"\",\"entrypaytype\":\"\",\"entrypaybillno\":\"\"}",
                bill("pur_invoice", 1).getJSONArray("entryentity1").getString(0));
        assertEquals("ER-2", bill("pur_invoice", 1).getJSONArray("entryentity1").getJSONObject(1).get("entrypaybillno"));
        assertEquals("ER-7", bill("pur_invoice", 2).getJSONArray("entryentity1").getJSONObject(0).get("entrypaybillno"));
    }

    /** M1 failed: its order is marked and its invoice deleted; M2 succeeded: order and invoice lines invoiced. */
    @Test
    void ecInvoiceResults() throws Exception {
        // Each e-commerce order reaches an invoice row through mal_order.ecorder,
        // pur_order.malorder and poentryid. M1 leads to P1 and invoice 7, and M2 leads to P2 and
        // invoice 8.
        given("{'mal_ecplatform':[{'id':1,'number':'cg','orderentity':'mal_cgorder'}],'mal_cgorder':["
                + "{'id':1,'orderid':'O1','markid':'M1'},{'id':2,'orderid':'O2','markid':'M2'}],"
                + "'mal_order':[{'id':3,'ecorder':1},{'id':4,'ecorder':2}],'pur_order':["
                + "{'id':5,'malorder':3,'materialentry':[{'id':51,'poentryid':'P1'}]},"
                + "{'id':6,'malorder':4,'materialentry':[{'id':61,'poentryid':'P2'}]}],'pur_invoice':["
                + "{'id':7,'entryentity1':[{'id':71,'poentryid1':'P1'}]},{'id':8,'entryentity1':[{'id':81,'poentryid1':'P2'}]}]}");
        // Results are keyed by markid: status 2 with a message for M1, status 1 for M2.
        run("service", "IPurInvoiceService", "updateEcInvoice",
                "[{'M1':{'source':'cg','status':'2','msg':'bad'},'M2':{'source':'cg','status':'1'}}]");
        JSONObject failed = bill("mal_cgorder", 1);
        // The failed order's markid is emptied, and it keeps the message bad and state 2.
        assertEquals("|bad|2", failed.get("markid") + "|" + failed.get("invoiceresult") + "|" + failed.get("invoicestate"));
        assertNull(bill("pur_invoice", 7));
        assertEquals("M2|1", bill("mal_cgorder", 2).get("markid") + "|" + bill("mal_cgorder", 2).get("invoicestate"));
        assertEquals("1", bill("pur_invoice", 8).getJSONArray("entryentity1").getJSONObject(0).get("invoicestate"));
    }

    /** A failure may come as state "2"; a jd success finds its orders by number. */
    @ParameterizedTest
    @CsvSource({"suning,state,2", "jd,status,1"})
    void ecInvoiceFailureAndSuccessPaths(String source, String key, String state) throws Exception {
        // The platform number and order entity come from the parameters. The order holds O1 as
        // both orderid and number, so a lookup by either finds it.
        given("{'mal_ecplatform':[{'id':1,'number':'" + source + "','orderentity':'mal_o'}],"
                + "'mal_o':[{'id':1,'orderid':'O1','number':'O1','markid':'M1'}],'mal_order':[{'id':3,'ecorder':1}],"
                + "'pur_order':[{'id':5,'malorder':3,'materialentry':[{'id':51,'poentryid':'P1'}]}],"
                + "'pur_invoice':[{'id':7,'entryentity1':[{'id':71,'poentryid1':'P1'}]}]}");
        // The result key itself varies, so the suning case sends 'state' where the others send
        // 'status'.
        run("service", "IPurInvoiceService", "updateEcInvoice", "[{'M1':{'source':'" + source + "','" + key + "':'" + state + "'}}]");
        assertEquals(state, bill("mal_o", 1).get("invoicestate"));
        // Invoice 7 is deleted only in the failure case.
        assertEquals("2".equals(state), bill("pur_invoice", 7) == null);
    }

    @Test
    void invoicesFlaggedAfterBillSaved() throws Exception {
        // Bill 9 (ER-5) has an expense row from receipt entry 11. Invoices 1 and 2 both have rows
        // from entry 11, but invoice 2's cfmstatus is A rather than B. Invoice 3's row comes from
        // entry 13.
        given("{'er_publicreimbursebill':[{'id':9,'billno':'ER-5','expenseentryentity':[{'id':91,"
                + "'wbsrcbilltype':'pur_receipt','wbsrcentryid':'11'}]}],'pur_invoice':["
                + "{'id':1,'cfmstatus':'B','entryentity1':[{'id':12,'srcentryid1':'11'},{'id':14,'srcentryid1':'14','entrypaybillno':'ER-8'}]},"
                + "{'id':2,'cfmstatus':'A','entryentity1':[{'id':22,'srcentryid1':'11'}]},"
                + "{'id':3,'cfmstatus':'B','entryentity1':[{'id':32,'srcentryid1':'13'}]}]}");
        // The save write-back takes a list of bill id lists.
        run("service", "PurInvoiceRelateErpublicReimburse", "writeBackPurInvAfterSaveErPublicReimburse", "[[9]]");
        // The second call maps entry ids to bill numbers directly; key 13 matches invoice 3's
        // srcentryid1.
        run("service", "PurInvoiceRelateErpublicReimburse", "writeBackPurInvByPoentryIdErBillNoMap", "[{'13':'ER-6'}]");
        // Row 12 gains pay flag 1, pay type 2 and ER-5, appended after its own keys.
        assertEquals("{\"id\":12,\"srcentryid1\":\"11\",\"isentrypay\":\"1\",\"entrypaytype\":\"2\",\"entrypaybillno\":\"ER-5\"}",
                bill("pur_invoice", 1).getJSONArray("entryentity1").getString(0));
        // Row 14 comes from another entry and keeps ER-8.
        assertEquals("{\"id\":14,\"srcentryid1\":\"14\",\"entrypaybillno\":\"ER-8\"}",
                bill("pur_invoice", 1).getJSONArray("entryentity1").getString(1));
        // Invoice 2's row also matches entry 11, yet with cfmstatus A it stays unchanged.
        assertNull(bill("pur_invoice", 2).getJSONArray("entryentity1").getJSONObject(0).get("entrypaybillno"));
        assertEquals("ER-6", bill("pur_invoice", 3).getJSONArray("entryentity1").getJSONObject(0).get("entrypaybillno"));
    }
}
