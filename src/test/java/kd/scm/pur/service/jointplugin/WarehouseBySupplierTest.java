/*
 * Checks that the warehouse lookup for sales-out bills sends one ISC service-flow call, built from
 * the supplier and org numbers of the selected bills.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.scm.pur.service.JobTestSupport;

/** The suppliers' warehouses asked through the integration flow. */
class WarehouseBySupplierTest extends JobTestSupport {
    private JSONObject ask(String ids) throws Exception {
        given("{'pur_saloutstock':[{'id':1,'org':{'id':100,'number':'ORG1'},'supplier':{'id':200,'number':'SUP1'}},"
                + "{'id':2,'org':{'id':100,'number':'ORG1'},'supplier':{'id':201,'number':'SUP2'}}]}");
        return run("joint", "kd.scm.pur.service.jointplugin.PurSaloutstockGetWarehouseBySupplierIdForOmXkPlugin", "pur_saloutstock", ids,
                "{'channel':{'id':1,'iscLinkNumber':'L1'},'fields':['supplier.number','org.number']}");
    }

    @Test
    void asksWarehousesOfSuppliersAndOrgs() throws Exception {
        // Each number list is one text of quoted values joined by commas, one value per bill in
        // bill order. ORG1 therefore appears twice rather than being merged.
        assertEquals(JSON.parse("[{'service':'isc.iscb.IscFlowService.execute','args':['L1','isc_service_flow','KD_SRM_SupWipStk_Get(XK-IERP)',"
                + "{'data':{'suppliernumber':\"'SUP1','SUP2'\",'orgnumber':\"'ORG1','ORG1'\"}}]}]"), JSON.parse(ask("1,2").getString("calls")));
    }

    @Test
    void noBillsNoRequest() throws Exception {
        // No bill has id 9, so nothing is sent.
        assertEquals("{\"calls\":[]}", ask("9").toJSONString());
    }
}
