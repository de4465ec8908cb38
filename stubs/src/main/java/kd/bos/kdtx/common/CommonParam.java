package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's distributed-transaction parameter: a map of named values.
 */
public class CommonParam {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Map<String, Object> getAll() {
        return values;
    }
}
