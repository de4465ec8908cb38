/*
 * Reads the pur_extproperty rows of a scene into an ordered map from a bill field to the property
 * it is sent as, then reads those fields off a bill into a map keyed by the target properties.
 * assembleBatchExtEntryPro and PurOrderBillHelper share loadExtProperties and differ only in the
 * scene. The map that loadExtProperties returns is the one assembleExtStockData expects as
 * extEntryPro.
 */
package kd.scm.pur.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Extension properties that batch stock pushes carry from the sale-out side to the stock bills,
 * configured in pur_extproperty rows (scene "batchstock", property: the field read from the bill,
 * targetproperty: the property it is sent as).
 */
public class PurBatchStockHelper {

    /** The configured extension properties: the bill's field to the target property, in row order. */
    public static Map<String, String> assembleBatchExtEntryPro() {
        return loadExtProperties("batchstock");
    }

    /** The bill's values of the extension properties, keyed by the target property ("" when empty). */
    public static Map<String, String> assembleExtStockData(DynamicObject bill, Map<String, String> extEntryPro) {
        // Sized to the property count, and a LinkedHashMap keeps the configured row order in the
        // result.
        Map<String, String> data = new LinkedHashMap<>(extEntryPro.size());
        for (Map.Entry<String, String> property : extEntryPro.entrySet()) {
            data.put(property.getValue(), bill.getString(property.getKey()));
        }
        return data;
    }

    /** The pur_extproperty rows of a scene as a map from the bill's field to the target property. */
    static Map<String, String> loadExtProperties(String scene) {
        Map<String, String> properties = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("pur_extproperty", "property,targetproperty",
                new QFilter[]{new QFilter("scene", "=", scene)})) {
            // A property listed in two rows keeps its first position in the map but takes the
            // later row's target.
            properties.put(row.getString("property"), row.getString("targetproperty"));
        }
        return properties;
    }
}
