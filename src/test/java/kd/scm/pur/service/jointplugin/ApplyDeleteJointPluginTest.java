/*
 * Tests the plugin that groups a sale-out bill's acceptance rows by pobillid into one
 * deletePurAcceptBill request. It clears their autorecbillno only when the reply reports success.
 * DATA's '@replies' entry fixes the reply the service returns, and numbers reads the row numbers
 * back.
 */
package kd.scm.pur.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import kd.scm.pur.service.JobTestSupport;

/** The acceptance rows of a sale-out bill ask for their acceptance bills to be deleted. */
class ApplyDeleteJointPluginTest extends JobTestSupport {
    private static final String P = "kd.scm.pur.service.jointplugin.PurApplyDeleteAcceptBillForCosmicStdPlugin";
    private static final String S = "scmc.pm.PmSupColService.deletePurAcceptBill";
    private static final String ACC = "'linetype':{'id':7,'acceptance':true}";
    /**
     * Bill 1 has three acceptance rows on orders 700 and 710. Bill 2's only row has a line type
     * without the acceptance flag. %s takes the reply.
     */
    private static final String DATA = "{'pur_saloutstock':[{'id':1,'materialentry':[{'id':11," + ACC + ",'autorecbillno':'A1','pobillid':'700'},"
            + "{'id':12," + ACC + ",'autorecbillno':'A2','pobillid':'700'},{'id':13," + ACC + ",'autorecbillno':'A3','pobillid':'710'}]},"
            + "{'id':2,'materialentry':[{'id':21,'linetype':{'id':8},'autorecbillno':'A4','pobillid':'720'}]}],'@replies':{'" + S + "':%s}}";

    @Test
    void deletesTheAcceptBillsPerOrderAndClearsTheirNumbers() throws Exception {
        given(String.format(DATA, "{'success':true}"));
        // Rows 11 and 12 share order 700 and go into one list, and row 13 goes into its own.
        // Comparing parsed JSON makes quoting and key order irrelevant.
        assertEquals(JSON.parse("[{'service':'" + S + "','args':[{'700':[11,12],'710':[13]}],'reply':{'success':true}}]"),
                JSON.parse(run("joint", P, "pur_saloutstock", "1", "{}").getString("calls")));
        assertEquals("[\"\",\"\",\"\"]", numbers(1));
    }

    /** No acceptance row: no request. A reply without success: the numbers stay. */
    @Test
    void keepsTheNumbersWithoutAcceptanceRowOrSuccess() throws Exception {
        given(String.format(DATA, "{'success':false}"));
        // Bill 2 has no acceptance row, so the calls list stays empty.
        assertEquals("{\"calls\":[]}", run("joint", P, "pur_saloutstock", "2", "{}").toJSONString());
        run("joint", P, "pur_saloutstock", "1", "{}");
        assertEquals("[\"A1\",\"A2\",\"A3\"]", numbers(1));
    }

    private String numbers(long id) throws Exception {
        // JSONPath collects autorecbillno from every row, in row order.
        return JSON.toJSONString(JSONPath.eval(bill("pur_saloutstock", id), "$.materialentry.autorecbillno"));
    }
}
