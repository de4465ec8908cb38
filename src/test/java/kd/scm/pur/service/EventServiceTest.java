/*
 * Tests for the business event plugins, each run through run("event", class, entity, event, id)
 * against a JSON fixture. Most tests fill the ATT template and check which target bills got a copy
 * of the source bill's attachment, read back by copies. The source rows reach their targets
 * through bill numbers held in entry fields. One test instead checks the outward calls and order
 * update made when an order change bill is activated.
 */
package kd.scm.pur.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

/** The business event plugins, handed an entity event. */
class EventServiceTest extends JobTestSupport {
    /**
     * Package prefix added to each plugin's simple class name.
     */
    private static final String P = "kd.scm.pur.service.event.";
    /** Channel %1$d bound to the three bill entities, mode type %2$d; each bill has one attachment. */
    private static final String ATT = "{'@settings':{'modeType':%2$d},'scm_datachannel':[{'id':1,'jointtype':'self','enable':true},"
            + "{'id':2,'jointtype':'xk','enable':true},{'id':3,'jointtype':'self','enable':false}],'pur_billjointchannel':[{'id':1,'billentity':'pur_accept_apply','channel':%1$d},"
            + "{'id':2,'billentity':'scp_invoice','channel':%1$d},{'id':3,'billentity':'pur_saloutstock','channel':%1$d}],"
            + "'bd_linetype':[{'id':21,'acceptance':true}],'bd_biztype':[{'id':61,'number':'OM','om':true}],'scm_appparam':["
            + "{'id':1,'appid':'eae607fb000143ac','key':'autoreceipt','org':100,'value':'false'},"
            + "{'id':2,'appid':'eae607fb000143ac','key':'autoreceiptnotice','org':100,'value':'true'}],"
            + "'pur_accept_apply':[{'id':1,'materialentry':[{'id':11,'autorecbillno':'ACC-1'},{'id':12,'autorecbillno':''}]}],"
            + "'scp_invoice':[{'id':2,'entryentity1':[{'id':21,'entrypaybillno':'AP-1'}]}],'pur_saloutstock':[{'id':3,'org':100,"
            + "'businesstype':{'id':61,'number':'%3$s'},'materialentry':[{'id':31,'linetype':21,'autorecbillno':'ACC-1'},"
            + "{'id':32,'autorecbillno':'RN-1'}]}],'pm_puracceptbill':[{'id':5,'billno':'ACC-1'}],'ap_finapbill':[{'id':6,"
            + "'billno':'AP-1'}],'pm_receiptnotice':[{'id':7,'billno':'RN-1'}],'sfc_outreceive':[{'id':8,'billno':'RN-1'}],"
            + "'im_purreceivebill':[{'id':9,'billno':'RN-1'}],'bos_attachment':[{'id':91,'entity':'pur_accept_apply','billid':1,"
            + "'panel':'attachmentpanel'},{'id':92,'entity':'scp_invoice','billid':2,'panel':'attachmentpanel'},"
            + "{'id':93,'entity':'pur_saloutstock','billid':3,'panel':'attachmentpanel'}]}";

    /** The attachments copied by the run, as sorted "entity:billid". */
    private String copies() throws Exception {
        List<String> copies = new ArrayList<>();
        for (Object row : data().getJSONArray("bos_attachment")) {
            JSONObject attachment = (JSONObject) row;
            // Fixture attachments stop at id 93, so any id above 99 is counted as a copy made
            // during the run.
            if (attachment.getLongValue("id") > 99) {
                copies.add(attachment.get("entity") + ":" + attachment.get("billid"));
            }
        }
        // Sorted so the result doesn't depend on the order the copies were made in.
        Collections.sort(copies);
        return String.join(" ", copies);
    }

    @Test
    void changeConfirmedAndOrderUpdated() throws Exception {
        // The link and OM fixture parts are shared with KdtxServiceTest; the extra link ties
        // change bill 5 to order change 6.
        given("{'@links':[" + KdtxServiceTest.LINK + ",{'source':'pm_xpurorderbill','sourceBill':5,'target':'pur_ordchange',"
                + "'targetBill':6}]," + KdtxServiceTest.OM + ",'pm_xpurorderbill':[{'id':5,'sourceid':1,'sourceno':'PO-1'}],"
                + "'pur_ordchange':[{'id':6,'cfmstatus':'A'}]}");
        JSONObject out = run("event", P + "ActivePurOrderChangeEventService", "pm_xpurorderbill", "active", "5");
        assertEquals(1L, out.getLongValue("result"));
        // The change bill's linked order change 6 is the one the agree operation is called on.
        assertEquals("{\"service\":\"op.agreeorderchange.scp_ordchange\",\"args\":[6]}", out.getJSONArray("calls").getString(0));
        KdtxServiceTest.assertOmUpdate(bill("pur_order", 4), out);
    }

    /** Row 31 has an acceptance line type; row 32 goes by the org's auto-receipt settings. */
    @ParameterizedTest
    @CsvSource({"PurAcceptApplyAttrPushEventService,pur_accept_apply,1,pm_puracceptbill:5",
            "PurInvoiceAttrPushEventService,scp_invoice,2,ap_finapbill:6",
            "PurSalOutAttrPushEventService,pur_saloutstock,3,pm_puracceptbill:5 pm_receiptnotice:7"})
    void attachmentsCopied(String plugin, String entity, String id, String expected) throws Exception {
        // Enabled "self" channel 1, mode 0 and a non-OM type: the sale-out sends row 31 to
        // acceptance and row 32 to a receipt notice, because autoreceiptnotice is true for org
        // 100.
        given(String.format(ATT, 1, 0, "X"));
        assertEquals(1L, run("event", P + plugin, entity, "save", id).getLongValue("result"));
        assertEquals(expected, copies());
    }

    /** Only an enabled "self" channel copies: not another channel (2), nor a disabled one (3). */
    @ParameterizedTest
    @CsvSource({"PurAcceptApplyAttrPushEventService,pur_accept_apply,1,2", "PurInvoiceAttrPushEventService,scp_invoice,2,2",
            "PurSalOutAttrPushEventService,pur_saloutstock,3,2", "PurSalOutAttrPushEventService,pur_saloutstock,3,3"})
    void otherChannelCopiesNothing(String plugin, String entity, String id, int channel) throws Exception {
        given(String.format(ATT, channel, 0, "X"));
        // The plugin still returns 1 when it copies nothing.
        assertEquals(1L, run("event", P + plugin, entity, "save", id).getLongValue("result"));
        assertEquals("", copies());
    }

    /** OM sale-out rows go to outsourcing receipts in modes 2 and 4, else to purchase receipts. */
    @ParameterizedTest
    @CsvSource({"2,pm_puracceptbill:5 sfc_outreceive:8", "1,im_purreceivebill:9 pm_puracceptbill:5"})
    void omSaleOutTargetByModeType(int mode, String target) throws Exception {
        // With type number "OM", mode 2 sends row 32 to the outsourcing receipt 8, and mode 1
        // sends it to purchase receipt 9; row 31 still goes to acceptance.
        given(String.format(ATT, 1, mode, "OM"));
        run("event", P + "PurSalOutAttrPushEventService", "pur_saloutstock", "save", "3");
        assertEquals(target, copies());
    }
}
