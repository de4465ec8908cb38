package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm business-type helper: which business types are outsourcing (OM) types and
 * which are mall-purchasing types, read from the business-type base data bd_biztype (id, number,
 * om: true for OM types, malpurchasing: true for mall-purchasing types).
 */
public class BussinessTypeUtils {

    /** Whether the business type with this number is an OM type. */
    public static boolean isPmOmBussinessType(String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        return !QueryServiceHelper.query("bd_biztype", "id",
                new QFilter("number", "=", number).and("om", "=", Boolean.TRUE).toArray()).isEmpty();
    }

    /** Whether the business type (a reference, read by its id) is an OM type. */
    public static boolean checkOmBussinessType(DynamicObject businessType) {
        return businessType != null && getOmBussnissTypeIds().contains(businessType.getLong("id"));
    }

    /** Whether the business type (a reference, read by its id) is a mall-purchasing type. */
    public static boolean checkIsMalPurchasingBussinessType(DynamicObject businessType) {
        if (businessType == null) {
            return false;
        }
        return !QueryServiceHelper.query("bd_biztype", "id",
                new QFilter("id", "=", businessType.getLong("id")).and("malpurchasing", "=", Boolean.TRUE).toArray()).isEmpty();
    }

    /** The ids of the OM business types. */
    public static List<Long> getOmBussnissTypeIds() {
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bd_biztype", "id",
                new QFilter[]{new QFilter("om", "=", Boolean.TRUE)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
