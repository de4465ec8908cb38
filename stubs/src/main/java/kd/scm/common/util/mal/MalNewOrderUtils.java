package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the scm mall order helper: the e-commerce platforms and their order entities, read
 * from mal_ecplatform rows (number: the platform code, orderentity: the entity of its e-commerce
 * orders).
 */
public class MalNewOrderUtils {

    /** The e-commerce order entity of the platform, or null when the platform has none. */
    public static String getPlatformId(String source) {
        if (source == null) {
            return null;
        }
        DynamicObject platform = QueryServiceHelper.queryOne("mal_ecplatform", "orderentity",
                new QFilter[]{new QFilter("number", "=", source)});
        return platform == null || platform.getString("orderentity").isEmpty() ? null : platform.getString("orderentity");
    }

    /** The platform whose order entity holds the e-commerce order with this id, or null. */
    public static String getPlatformByEcOrderPk(Long ecOrderPk) {
        for (DynamicObject platform : QueryServiceHelper.query("mal_ecplatform", "number,orderentity", new QFilter[0])) {
            String orderEntity = platform.getString("orderentity");
            if (!orderEntity.isEmpty() && QueryServiceHelper.queryOne(orderEntity, "id",
                    new QFilter[]{new QFilter("id", "=", ecOrderPk)}) != null) {
                return platform.getString("number");
            }
        }
        return null;
    }
}
