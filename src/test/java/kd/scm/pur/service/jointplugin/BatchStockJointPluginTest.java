/*
 * Runs three stock plugins on one sale-out bill and compares the single push request each builds.
 * CONF maps the sale-out fields to the names the plugins read and sets push rule R1. CONF leaves
 * sourceEntity blank, so each case names the plugin, the service it calls, and the source and
 * target entities it must fill in.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;

import kd.scm.pur.service.JobTestSupport;

/** Sale-out rows pushed into stock bills of their order entries (blank entities fall back to the plugin's). */
class BatchStockJointPluginTest extends JobTestSupport {
    /**
     * transferPropertyMap is JSON inside a string that copies lot1 into batchno. Each fields entry
     * reads a path under an alias such as receiveqty1.
     */
    private static final String CONF = "{'customParams':{'transferPropertyMap':'{\"lot1\":\"batchno\"}','botpNumber':'R1','sourceEntity':''},"
            + "'fields':['materialentry.poentryid poentryid1','materialentry.pobillid pobillid1','materialentry.qty receiveqty1','billno billno1',"
            + "'id billid1','materialentry.id entryid1','materialentry.lot lot1','materialentry.proddate proddate1','org org1']}";

    @ParameterizedTest
    @CsvSource({"InBillForCosmicStdByOmPlugin,scmc.pm.OmPurOrderOpmService.omPurOrderBillPush,pm_om_purorderbill,im_mdc_omcmplinbill",
            "InBillForCosmicStdPlugin,scm.scp.IPurSalOutStockToReceive.salOutStockToReceive,pm_purorderbill,im_purinbill",
            "ReceiveForCosmicStdPlugin,scm.scp.IPurSalOutStockToReceive.salOutStockToReceive,pm_purorderbill,im_purreceivebill"})
    void pushesTheSaleOutRowsOfEachOrderEntry(String plugin, String service, String source, String target) throws Exception {
        // Order entry 7001 has two sale-out rows: 11 with quantity 5 and a lot, and 12 with
        // quantity 0. Row 13 has an empty pobillid. The recbillstatus value C, set for org 100, is
        // expected as billstatus.
        given("{'scm_appparam':[{'id':1,'appid':'eae607fb000143ac','key':'recbillstatus','org':100,'value':'C'}],"
                + "'pur_saloutstock':[{'id':1,'billno':'SO-1','org':{'id':100},'materialentry':["
                + "{'id':11,'pobillid':'700','poentryid':'7001','qty':5,'lot':'L1','proddate':'2024-01-02'},"
                + "{'id':12,'pobillid':'700','poentryid':'7001','qty':0},{'id':13,'pobillid':'','poentryid':'7003','qty':1}]}]}");
        // Prefix shared by each row's info; each key ends with the order entry id.
        String row = "'saloutNo_7001':'SO-1','saloutId_7001':'1','saloutEntryId_7001':";
        // Row 13 appears nowhere in the request. Row 12 carries only its ids, and the production
        // date gains a midnight time.
        assertEquals(JSON.parse("[{'service':'" + service + "','args':[{'billstatus':'C','sourceEntity':'" + source + "','targetEntity':'" + target
                + "','pushOrderData':{'700':[7001]},'rowSalOutInfoMap':{'7001':[{" + row + "'11','qty_7001':'5','lot_7001':'L1','batchno_7001':'L1',"
                + "'proddate_7001':'2024-01-02 00:00:00'},{" + row + "'12'}]},'salOutEntryIds':['11','12'],'needWriteBillNo':false,'botpNumber':'R1'}]}]"),
                JSON.parse(run("joint", "kd.scm.pur.service.jointplugin.PurBatchStock" + plugin, "pur_saloutstock", "1", CONF).getString("calls")));
    }
}
