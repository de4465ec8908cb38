package kd.bos.kdtx.common.invoke;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's common distributed-transaction response: a result map (the callers put
 * "success" and "message").
 */
public class CommonDtxResponse extends DtxResponse {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putAll(Map<String, Object> map) {
        values.putAll(map);
    }

    /** The result map, as the Host prints it. */
    public Map<String, Object> getAll() {
        return values;
    }
}
