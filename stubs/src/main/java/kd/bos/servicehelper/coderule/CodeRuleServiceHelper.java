package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Stand-in for the platform's coding-rule service: a running number per entity from the store
 * (the bill and the org do not change the number here).
 */
public class CodeRuleServiceHelper {

    public static String readNumber(String entity, DynamicObject bill, String orgId) {
        return Store.get().nextNumber(entity);
    }
}
