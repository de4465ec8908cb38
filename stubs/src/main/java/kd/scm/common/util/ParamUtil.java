package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm app-parameter helper: app parameters read from scm_appparam rows (appid, key,
 * value, org: the org id, or none for the app-wide value).
 */
public class ParamUtil {

    /** The app-wide value of the parameter (the row without an org), or null. */
    public static Object getParamObj(String appId, String key) {
        for (DynamicObject row : query(appId, key)) {
            String org = row.getString("org");
            if (org.isEmpty() || "0".equals(org)) {
                return row.get("value");
            }
        }
        return null;
    }

    /** The value of the parameter per org id as text; an org without a setting has no key. */
    public static Map<String, String> getParam(String appId, String key, Set<String> orgIds) {
        Map<String, String> values = new HashMap<>(8);
        for (DynamicObject row : query(appId, key)) {
            String org = row.getString("org");
            if (orgIds.contains(org)) {
                values.put(org, row.getString("value"));
            }
        }
        return values;
    }

    private static Iterable<DynamicObject> query(String appId, String key) {
        return QueryServiceHelper.query("scm_appparam", "org,value",
                new QFilter("appid", "=", appId).and("key", "=", key).toArray());
    }
}
