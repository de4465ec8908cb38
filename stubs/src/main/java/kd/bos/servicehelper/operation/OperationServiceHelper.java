package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/**
 * Stand-in for the platform's operation service, on the store: "save" stores the bills, "submit",
 * "audit" and "unaudit" set billstatus B, C and A, "delete" removes them. Any other operation belongs
 * to another app: it changes nothing here and is recorded as the outside call "op.OPERATION.ENTITY"
 * with the ids it went through for. Ids not in the store are errors of the result (for another
 * app's operation, ids of no stored bill at all).
 */
public class OperationServiceHelper {
    private static final List<String> OWN = Arrays.asList("save", "submit", "audit", "unaudit", "delete");

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        boolean own = OWN.contains(operation);
        List<Object> done = new ArrayList<>();
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.get().find(entity, pk);
            // another app's entity may show this app's bills, so its operation takes any stored id
            if (bill == null && (own || Store.get().entityOf(pk) == null)) {
                errors.add(new OperateErrorInfo(entity + " " + pk + " does not exist"));
                continue;
            }
            // Statuses change with no validators or operation plugins run, while the platform's
            // operations run them and can refuse a bill.
            if ("submit".equals(operation)) {
                bill.set("billstatus", "B");
            } else if ("audit".equals(operation)) {
                bill.set("billstatus", "C");
            } else if ("unaudit".equals(operation)) {
                bill.set("billstatus", "A");
            } else if ("delete".equals(operation)) {
                Store.get().delete(entity, pk);
            }
            done.add(bill == null ? pk : bill.getPkValue());
        }
        if (!own) {
            Store.get().recordCall("op." + operation + "." + entity, new ArrayList<>(done), null);
        }
        return new OperationResult(done, errors);
    }

    /** "save" stores the objects (giving ids to those without); any other operation runs on their ids. */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operation)) {
            Object[] pks = new Object[objects.length];
            for (int i = 0; i < objects.length; i++) {
                pks[i] = objects[i].getPkValue();
            }
            return executeOperate(operation, entity, pks, option);
        }
        List<Object> done = new ArrayList<>();
        for (DynamicObject object : objects) {
            // Each object is saved straight into the store, with no save validators or plugins.
            done.add(Store.get().save(entity, object).getPkValue());
        }
        return new OperationResult(done, new ArrayList<>());
    }
}
