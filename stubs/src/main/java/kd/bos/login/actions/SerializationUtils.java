package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the platform login module's serialization helper: JSON text through fastjson.
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
