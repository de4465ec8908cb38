/*
 * Runs the OM logistics plugin on one sale-out bill whose rows point at entries of three purchase
 * orders. It compares the write-back calls produced for each mode and set of status options.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;

import kd.scm.pur.service.JobTestSupport;

/**
 * The logistics status of the OM orders behind sale-out rows is written back: per order in mode 0, per order entry
 * to the shop floor in modes 2 and 4; only when one status option is configured.
 */
class LogisticsJointPluginTest extends JobTestSupport {
    /**
     * Mode 0 sends order 700 to the OM order service, and mode 2 sends its entries 7001 and 7002.
     * With two options, no call is made.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
            "0|{'C':'s'}|[{'service':'scmc.pm.OmPurOrderOpmService.writeBackStatus','args':[{'logisticsstatus':'C','ids':[700],'entity':'pm_om_purorderbill'}]}]",
            "2|{'C':'s'}|[{'service':'mmc.sfc.SfcSupColService.upOutSendLogisticsStatus','args':[{'status':'C','entryids':[7001,7002]}]}]",
            "0|{'C':'s','B':'b'}|[]"})
    void writesBackTheStatusOfOmOrders(int mode, String options, String calls) throws Exception {
        // Only order 41 is both of type OM and at logstatus C. Order 42 is STD and order 43 is at
        // B, so rows 13 and 14 lead to nothing.
        given("{'@settings':{'modeType':" + mode + "},'bd_biztype':[{'id':31,'number':'OM','om':true},{'id':32,'number':'STD'}],"
                + "'pur_saloutstock':[{'id':1,'materialentry':[{'id':11,'poentryid':'7001'},{'id':12,'poentryid':'7002'},{'id':13,'poentryid':'7003'},"
                + "{'id':14,'poentryid':'7004'}]}],'pur_order':[{'id':41,'logstatus':'C','businesstype':{'id':31,'number':'OM'},'materialentry':["
                + "{'id':1,'pobillid':'700','poentryid':'7001'},{'id':2,'pobillid':'700','poentryid':'7002'}]},"
                + "{'id':42,'logstatus':'C','businesstype':{'id':32,'number':'STD'},'materialentry':[{'id':3,'pobillid':'710','poentryid':'7003'}]},"
                + "{'id':43,'logstatus':'B','businesstype':{'id':31,'number':'OM'},'materialentry':[{'id':4,'pobillid':'720','poentryid':'7004'}]}]}");
        // linkConfig names the purchase order entity, and valueOptions holds the status options
        // given for each case.
        assertEquals(JSON.parse(calls), JSON.parse(run("joint", "kd.scm.pur.service.jointplugin.PurOrderLogisticsStatusForCosmicStdByOmPlugin",
                "pur_saloutstock", "1", "{'linkConfig':'pur_order','valueOptions':" + options + "}").getString("calls")));
    }
}
