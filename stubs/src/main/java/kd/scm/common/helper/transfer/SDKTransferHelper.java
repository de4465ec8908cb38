package kd.scm.common.helper.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the scm property transfer helper: reads a row's values into target property keys.
 * The property map goes from the row's field (key) to the target property (value).
 */
public class SDKTransferHelper {

    /** The row's values under the target properties, empty values included. */
    public static Map<String, String> executeTransfer(DynamicObject row, Map<String, String> propertyMap) {
        return executeTransfer(row, propertyMap, true);
    }

    /** The row's values under the target properties; keepEmpty false leaves out empty values. */
    public static Map<String, String> executeTransfer(DynamicObject row, Map<String, String> propertyMap, boolean keepEmpty) {
        Map<String, String> values = new LinkedHashMap<>();
        if (propertyMap == null) {
            return values;
        }
        for (Map.Entry<String, String> property : propertyMap.entrySet()) {
            String value = row.getString(property.getKey());
            if (keepEmpty || !value.isEmpty()) {
                values.put(property.getValue(), value);
            }
        }
        return values;
    }
}
