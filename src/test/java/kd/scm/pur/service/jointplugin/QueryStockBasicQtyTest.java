/*
 * Checks which remote service each of four stock-quantity plugins calls, and with which entry ids,
 * given the bill's business type (31 is flagged om, 32 is not) and the modeType in the fixture's
 * '@settings'. query seeds one fixture for every case: orders 41 and 42 and sales-out bills 1 and
 * 2, one of each business type. It then runs the plugin on the entity and selected field that the
 * plugin's name implies. Each test compares only the recorded "calls" list, parsed on both sides
 * so that key order does not matter.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.pur.service.JobTestSupport;

/** Stock base quantities of order / sales-out rows asked by OM or non-OM business type. */
class QueryStockBasicQtyTest extends JobTestSupport {

    private JSONObject query(String plugin, String ids, int mode) throws Exception {
        given("{'@settings':{'modeType':" + mode + "},'bd_biztype':[{'id':31,'om':true},{'id':32}],"
                + "'pur_order':[{'id':41,'businesstype':{'id':31},'materialentry':[{'id':1,'poentryid':'7001'},{'id':2,'poentryid':'7001'},{'id':3,'poentryid':''}]},"
                + "{'id':42,'businesstype':{'id':32},'materialentry':[{'id':4,'poentryid':'7101'}]}],"
                + "'pur_saloutstock':[{'id':1,'businesstype':{'id':31},'materialentry':[{'id':11},{'id':12}]},"
                + "{'id':2,'businesstype':{'id':32},'materialentry':[{'id':13}]}]}");
        // Plugin names starting with "Order" read pur_order and select the purchase-order entry id
        // as poentryid. The others read pur_saloutstock and select the entry's own id as entryid.
        boolean order = plugin.startsWith("Order");
        return run("joint", "kd.scm.pur.service.jointplugin.PurQueryStockBasicQty" + plugin, order ? "pur_order" : "pur_saloutstock",
                ids, "{'fields':['businesstype','materialentry." + (order ? "poentryid poentryid" : "id entryid") + "']}");
    }

    /**
     * Worked case for the first row: of orders 41 and 42, only 41 has the OM type 31. Its entries
     * carry poentryid 7001, 7001 and '', and the request holds [7001] once, so duplicates merge
     * and the empty id is dropped. The argument shapes differ on purpose. The OM order plugin gets
     * a number array, and the non-OM one gets the text '[7101]'. The OM sales-out plugin gets a
     * string array, and the non-OM one gets the text '["13"]'.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '`', value = {
            "OrderRowForCosmicStdByOmPlugin|41,42|0|mmc.om.OmForSrmService.getInWarehouseBaseQtyByMainBillId|{'coreBillEntryIds':[7001]}",
            "OrderRowForCosmicStdPlugin|41,42|4|scmc.im.PoToReceiveBotpService.getMainSumBaseQty|{'coreBillEntryIds':'[7101]'}",
            "SalStockRowForCosmicByOmStdPlugin|1,2|0|mmc.om.OmForSrmService.getStockSumBaseQty|{'salOutStockEntryIds':['11','12']}",
            "SalStockRowForCosmicStdPlugin|1,2|2|scmc.im.PoToReceiveBotpService.getStockSumBaseQty|{'salOutStockEntryIds':'[\"13\"]'}"})
    void asksQtyOfItsBusinessTypeRows(String plugin, String ids, int mode, String service, String args) throws Exception {
        assertEquals(JSON.parse("[{'service':'" + service + "','args':[" + args + "]}]"), JSON.parse(query(plugin, ids, mode).getString("calls")));
    }

    /** OM plugins ask nothing in modes 2 and 4; no row of the plugin's business types, no request. */
    @ParameterizedTest
    @CsvSource({"OrderRowForCosmicStdByOmPlugin,41,2", "OrderRowForCosmicStdByOmPlugin,42,0", "OrderRowForCosmicStdPlugin,41,0",
            "SalStockRowForCosmicByOmStdPlugin,1,2", "SalStockRowForCosmicByOmStdPlugin,2,0", "SalStockRowForCosmicStdPlugin,1,0"})
    void noRequest(String plugin, String ids, int mode) throws Exception {
        // The whole output must be exactly an empty calls list. These cases are an OM plugin in
        // mode 2, or a plugin given only bills of the other business type.
        assertEquals("{\"calls\":[]}", query(plugin, ids, mode).toJSONString());
    }
}
