package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Stand-in for the scm module-receipt helper (pur_modulereceipt): its downstream bills, and the
 * supplier and org numbers of a row.
 */
public class PurModuleReceiptHelper {
    private static final String MODULE_RECEIPT = "pur_modulereceipt";

    /**
     * Unaudits and deletes the downstream invoices (pur_invoice) of module receipt returns: those
     * with an invoice line whose srcentryid1 is one of the return entry ids in param "entryIds".
     * Returns "success" and "message".
     */
    public static Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(4);
        Set<String> entryIds = new LinkedHashSet<>();
        Object ids = param == null ? null : param.get("entryIds");
        if (ids instanceof Iterable) {
            for (Object id : (Iterable<?>) ids) {
                entryIds.add(String.valueOf(id));
            }
        }
        Set<Object> invoiceIds = new LinkedHashSet<>();
        if (!entryIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("pur_invoice", "id",
                    new QFilter[]{new QFilter("entryentity1.srcentryid1", "in", entryIds)})) {
                invoiceIds.add(row.get("id"));
            }
        }
        String message = "";
        boolean success = true;
        if (!invoiceIds.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationServiceHelper.executeOperate("unaudit", "pur_invoice", invoiceIds.toArray(), option);
            OperationResult deleted = OperationServiceHelper.executeOperate("delete", "pur_invoice", invoiceIds.toArray(), option);
            success = deleted.isSuccess();
            message = success ? "" : ExceptionUtil.getErrorInfoDetails(deleted.getAllErrorOrValidateInfo());
        }
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    /** The row's supplier number ("supplier.number": a selected field or the bill's reference). */
    public static String getSupplierNumber(DynamicObject row) {
        return row.getString("supplier.number");
    }

    /** The row's org number ("org.number": a selected field or the bill's reference). */
    public static String getOrgNumber(DynamicObject row) {
        return row.getString("org.number");
    }

    /**
     * The request that deletes the downstream bills of module receipts being unconfirmed, from rows
     * with id, downstreambilltype and downstreambillid: scmc.im.PurModuleReceiptService
     * .unConfirmDeleteDownStreamBill (the name chosen here) with the map {"receiptIds": [...],
     * "downStreamBills": {bill type: [bill ids]}}. Null when no row has a downstream bill.
     */
    public static ScMultiCosmicStdParamArgs assembleUnConfirmDeleteDownStreamParam(List<DynamicObject> rows) {
        Set<Long> receiptIds = new LinkedHashSet<>();
        Map<String, Set<String>> downStreamBills = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String billId = row.getString("downstreambillid");
            if (billId.isEmpty() || "0".equals(billId)) {
                continue;
            }
            receiptIds.add(row.getLong("id"));
            downStreamBills.computeIfAbsent(row.getString("downstreambilltype"), k -> new LinkedHashSet<>()).add(billId);
        }
        if (receiptIds.isEmpty()) {
            return null;
        }
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("receiptIds", new ArrayList<>(receiptIds));
        paramMap.put("downStreamBills", downStreamBills);
        ScMultiCosmicStdParamArgs args = new ScMultiCosmicStdParamArgs();
        args.setCloudId("scmc");
        args.setAppId("im");
        args.setServiceName("PurModuleReceiptService");
        args.setMethodName("unConfirmDeleteDownStreamBill");
        args.setParamType(MServiceParamType.GATHERMAP);
        args.setParamMap(paramMap);
        return args;
    }

    /**
     * After the delete request went through: a reply with "success" false throws its "message";
     * otherwise the receipt entries of the request lose their deleted downstream bill (type, number,
     * id, entry id cleared).
     */
    @SuppressWarnings("unchecked")
    public static void moduleReceiptUnConfirmCallback(MultiDataHandleResult result) {
        if (!result.isSuccess() || !(result.getReqParams() instanceof ScMultiCosmicStdParamArgs)) {
            return;
        }
        Object reply = result.getMessage() == null ? null : JSON.parse(result.getMessage());
        if (reply instanceof JSONObject && Boolean.FALSE.equals(((JSONObject) reply).getBoolean("success"))) {
            throw new KDBizException(((JSONObject) reply).getString("message"));
        }
        Map<String, ?> paramMap = ((ScMultiCosmicStdParamArgs) result.getReqParams()).getParamMap();
        List<Long> receiptIds = (List<Long>) paramMap.get("receiptIds");
        Set<String> billIds = new LinkedHashSet<>();
        for (Set<String> ids : ((Map<String, Set<String>>) paramMap.get("downStreamBills")).values()) {
            billIds.addAll(ids);
        }
        DynamicObject[] receipts = BusinessDataServiceHelper.load(MODULE_RECEIPT, "id,materialentry.downstreambillid",
                new QFilter[]{new QFilter("id", "in", receiptIds)});
        for (DynamicObject receipt : receipts) {
            for (DynamicObject entry : receipt.getDynamicObjectCollection("materialentry")) {
                if (billIds.contains(entry.getString("downstreambillid"))) {
                    entry.set("downstreambilltype", "");
                    entry.set("downstreambillno", "");
                    entry.set("downstreambillid", "");
                    entry.set("downstreambillentryid", "");
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(receipts);
    }
}
