/*
 * Takes manufacturing order entry ids, finds the pur_modulelist bills holding them and runs the
 * unaudit and then the delete operation on those bills. The outcome comes back as a map with
 * success and message. The checks run in a fixed order: empty input, no bills found, unaudit
 * failure, delete failure. The first one that fails ends the call with its own message, and the
 * delete is only tried once unaudit has succeeded for all the bills.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * Module lists (pur_modulelist): unaudits and deletes the lists made for manufacturing order
 * entries.
 */
public class PurModuleListHelper {
    private static final String PUR_MODULELIST = "pur_modulelist";

    /**
     * Unaudits and deletes the module lists whose entries carry these manufacturing order entry ids
     * (materialentry.mftorderentryid). Returns "success" and "message"; no matching list is a
     * success, since there is nothing left to delete.
     */
    public static Map<String, Object> unAuditAndDeletePurModuleList(List<String> mftOrderEntryIds) {
        Map<String, Object> result = new HashMap<>(4);
        if (mftOrderEntryIds == null || mftOrderEntryIds.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("请检查所传递的参数是否正确。", "PurModuleListHelper_0", "scm-pur-mservice"));
            return result;
        }
        // A set, so that a list matched by several of its entries is passed to the operations
        // once; the linked set keeps the query order.
        Set<Object> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PUR_MODULELIST, "id",
                new QFilter[]{new QFilter("materialentry.mftorderentryid", "in", mftOrderEntryIds)})) {
            ids.add(row.get("id"));
        }
        if (ids.isEmpty()) {
            result.put("success", Boolean.TRUE);
            result.put("message", ResManager.loadKDString("没有需要删除的组件清单。", "PurModuleListHelper_1", "scm-pur-mservice"));
            return result;
        }
        // One option object serves both operations. The variables isStrict false and ishasright
        // true go to unaudit and to delete alike.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", PUR_MODULELIST, ids.toArray(), option);
        // On failure the delete is never attempted, and the message carries the operation's error
        // and validation details.
        if (!unAuditResult.isSuccess()) {
            result.put("success", Boolean.FALSE);
            result.put("message", ExceptionUtil.getErrorInfoDetails(unAuditResult.getAllErrorOrValidateInfo()));
            return result;
        }
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", PUR_MODULELIST, ids.toArray(), option);
        if (!deleteResult.isSuccess()) {
            result.put("success", Boolean.FALSE);
            result.put("message", ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
            return result;
        }
        result.put("success", Boolean.TRUE);
        result.put("message", ResManager.loadKDString("组件清单反审核删除成功。", "PurModuleListHelper_2", "scm-pur-mservice"));
        return result;
    }
}
