/*
 * Covers two module-list plugins that share the class-name prefix P. The one ending "KStdPlugin"
 * sends manufacturing-order entries of the purchase orders to an ISC data-copy trigger. The one
 * ending "kqjPlugin" calls nothing. Instead it copies matching mft_stockbill rows into
 * pur_modulelist through the enabled field mapping, and the tests read that result back with
 * data(). F selects the order entry's mftorderentryid and names the channel whose ISC link number
 * L1 leads the call arguments.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.pur.service.JobTestSupport;

/** Manufacturing orders of purchase order rows copied / pushed to the module list. */
class TriggerModuleListTest extends JobTestSupport {
    private static final String P = "kd.scm.pur.service.jointplugin.PurOrderTriggerModuleListStdForOmX";
    private static final String F = "{'fields':['materialentry.mftorderentryid mftorderentryid'],'channel':{'id':1,'iscLinkNumber':'L1'}}";
    /**
     * Order 41 covers manufacturing entries 6001 (twice) and 6002, all of MO-1. Order 42's only
     * entry has an empty id.
     */
    private static final String ORDERS = "'pur_order':[{'id':41,'materialentry':[{'id':1,'mftordernumber':'MO-1','mftorderentryid':'6001'},"
            + "{'id':2,'mftordernumber':'MO-1','mftorderentryid':'6001'},{'id':3,'mftordernumber':'MO-1','mftorderentryid':'6002'}]},"
            + "{'id':42,'materialentry':[{'id':4,'mftorderentryid':''}]}]";

    @Test
    void xkCopiesEachMftOrderEntryOnce() throws Exception {
        given("{" + ORDERS + "}");
        JSONObject out = run("joint", P + "KStdPlugin", "pur_order", "41", F);
        // Rows are kept once per distinct mftorderentryid, so 6001 appears once. The two lists
        // stay parallel, which is why 'MO-1' is listed twice, once for 6001 and once for 6002.
        assertEquals(JSON.parse("[{'service':'isc.iscb.ISCDataCopyService.execute','args':['L1','isc_data_copy_trigger',"
                + "'KD_SRM_PurModulelist_Audit(XK-IERP)',{'data':{'mftordernumber':['MO-1','MO-1'],'mftorderentryid':['6001','6002']}}]}]"),
                JSON.parse(out.getString("calls")));
    }

    @Test
    void xkqjPushesMftStockOfTheOrderEntries() throws Exception {
        // Mapping 81 turns stock-bill entry fields mftorderentryid and qty into the same-named
        // fields of the module list's materialentry.
        given("{" + ORDERS + ",'pbd_billfieldmapping':[{'id':81,'srcbill':'mft_stockbill','targetbill':'pur_modulelist','enable':true,"
                + "'entryentity':[{'id':1,'srcfield':'billentry.mftorderentryid','targetfield':'materialentry.mftorderentryid'},"
                + "{'id':2,'srcfield':'billentry.qty','targetfield':'materialentry.qty'}]}],"
                + "'mft_stockbill':[{'id':91,'billno':'MS-1','billentry':[{'id':1,'mftorderentryid':'6001','qty':5},{'id':2,'mftorderentryid':'6003','qty':2}]},"
                + "{'id':92,'billno':'MS-2','billentry':[{'id':3,'mftorderentryid':'6003','qty':1}]}]}");
        // Only entries whose mftorderentryid is among the orders' ids (6001, 6002) are copied. So
        // MS-1 yields one list with its 6001 row and qty 5. The 6003 row of MS-1 and all of MS-2
        // are left out. Order 42's empty id matches nothing.
        assertEquals("[]", run("joint", P + "kqjPlugin", "pur_order", "41,42", F).getString("calls"));
        JSONObject list = data().getJSONArray("pur_modulelist").getJSONObject(0);
        assertEquals(1, data().getJSONArray("pur_modulelist").size());
        assertEquals("MS-1", list.getString("billno"));
        assertEquals("6001", list.getJSONArray("materialentry").getJSONObject(0).getString("mftorderentryid"));
        assertEquals(5, list.getJSONArray("materialentry").getJSONObject(0).getIntValue("qty"));
        assertEquals(1, list.getJSONArray("materialentry").size());
    }

    /** No rows (Xk) or no order entry id (Xkqj): no request. */
    @ParameterizedTest
    @CsvSource({"KStdPlugin,99", "kqjPlugin,42"})
    void noRowsNoRequest(String plugin, String ids) throws Exception {
        given("{" + ORDERS + "}");
        assertEquals("{\"calls\":[]}", run("joint", P + plugin, "pur_order", ids, F).toJSONString());
        assertNull(data().get("pur_modulelist"));
    }
}
