/*
 * Checks which service a check bill's plugin asks for unverified quantities. The choice depends on
 * the srcbilltype passed in customParams and on the modeType in '@settings'. check seeds check 61
 * with source entries 9002, 9002 and '', then runs the named plugin on it. Every expected request
 * therefore carries [9002] once: the duplicate is merged and the empty id is dropped.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.pur.service.JobTestSupport;

/** Unverified quantities of the check's source entries, asked by source bill type and mode. */
class VerifyCheckStockBillTest extends JobTestSupport {

    private JSONObject check(String plugin, String srcbilltype, int mode) throws Exception {
        given("{'@settings':{'modeType':" + mode + "},'pur_check':[{'id':61,'materialentry':[{'id':1,'srcentryid':'9002'},"
                + "{'id':2,'srcentryid':'9002'},{'id':3,'srcentryid':''}]}]}");
        return run("joint", "kd.scm.pur.service.jointplugin.PurVerifyCheckStockBillStdFor" + plugin, "pur_check", "61",
                "{'customParams':{'srcbilltype':'" + srcbilltype + "'},'fields':['materialentry.srcentryid srcentryid']}");
    }

    /**
     * Each row pairs a plugin, a bill type and a mode. The OM plugin handles im_mdc_omcmplinbill
     * in mode 0 and sfc_processsettlebill in mode 2. The other plugin handles im_purinbill in mode
     * 0 and pm_puracceptbill in mode 4. The sfc service gets only the id list as text, with no
     * entity. The others get the entity plus entryIdList as text.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {
            "OmSelfPlugin|im_mdc_omcmplinbill|0|scmc.im.MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService.getUnVerifyQty|{'entity':'im_mdc_omcmplinbill','entryIdList':'[9002]'}",
            "OmSelfPlugin|sfc_processsettlebill|2|mmc.sfc.SfcSupColService.getSettleBillRestApQty|'[9002]'",
            "SelfPlugin|im_purinbill|0|scmc.im.InvBillPurInfoService.getRecOrInBillUnVerifyQty|{'entity':'im_purinbill','entryIdList':'[9002]'}",
            "SelfPlugin|pm_puracceptbill|4|scmc.pm.PmSupColService.getUnVerifyQtyOrAmountForSrm|{'entity':'pm_puracceptbill','entryIdList':'[9002]'}"})
    void asksUnverifiedQty(String plugin, String srcbilltype, int mode, String service, String args) throws Exception {
        assertEquals(JSON.parse("[{'service':'" + service + "','args':[" + args + "]}]"),
                JSON.parse(check(plugin, srcbilltype, mode).getString("calls")));
    }

    /** A source bill type the mode does not handle asks nothing. */
    @ParameterizedTest
    @CsvSource({"OmSelfPlugin,sfc_processsettlebill,0", "OmSelfPlugin,im_mdc_omcmplinbill,4", "SelfPlugin,im_mdc_omcmplinbill,0"})
    void noRequest(String plugin, String srcbilltype, int mode) throws Exception {
        // These are the combinations left out above: an OM bill type in the wrong mode, or given
        // to the non-OM plugin. The output must be exactly an empty calls list.
        assertEquals("{\"calls\":[]}", check(plugin, srcbilltype, mode).toJSONString());
    }
}
