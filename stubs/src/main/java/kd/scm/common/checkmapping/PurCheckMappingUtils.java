package kd.scm.common.checkmapping;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the scm check-mapping helper: saves pushed bills with a bill status.
 */
public class PurCheckMappingUtils {

    /**
     * Gives the bills the bill status and saves them under the entity; returns the saved ids and
     * appends the save errors to errorMsg. The last argument is not used (the only caller passes
     * false).
     */
    public static Set<Long> save(String entity, List<DynamicObject> bills, String billStatus, StringBuilder errorMsg, boolean unused) {
        Set<Long> savedIds = new LinkedHashSet<>();
        if (bills == null || bills.isEmpty()) {
            return savedIds;
        }
        for (DynamicObject bill : bills) {
            bill.set("billstatus", billStatus);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, bills.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            errorMsg.append(result.getMessage());
        }
        for (Object id : result.getSuccessPkIds()) {
            savedIds.add(Long.valueOf(id.toString()));
        }
        return savedIds;
    }
}
