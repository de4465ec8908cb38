package kd.scm.common.helper.multisystemjoint.param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the joint framework's custom parameters of a joint scene: named values configured
 * for the scene; a name that is not configured gives null.
 */
public class MultiCustomParam {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MultiCustomParam(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
