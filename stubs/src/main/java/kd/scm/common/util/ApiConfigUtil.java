package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm connector-config helper: whether an enabled connector of a kind is
 * configured, read from scm_apiconfig rows (number, type, enable). hasEASConfig asks for type "erp"
 * (a connector to the external ERP), hasCQScmConfig for type "supplychain" (the supply-chain
 * collaboration connector).
 */
public class ApiConfigUtil {

    public static boolean hasEASConfig() {
        return hasConfig("erp");
    }

    public static boolean hasCQScmConfig() {
        return hasConfig("supplychain");
    }

    private static boolean hasConfig(String type) {
        return !QueryServiceHelper.query("scm_apiconfig", "id",
                new QFilter("type", "=", type).and("enable", "=", Boolean.TRUE).toArray()).isEmpty();
    }
}
