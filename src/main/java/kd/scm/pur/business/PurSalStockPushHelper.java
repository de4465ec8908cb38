/*
 * Collects the acceptance-type rows of the given sale-out bills as selected entry rows and pushes
 * them through ConvertServiceHelper to pm_puracceptbill, with the caller's params attached. It
 * then loads the generated bills with their reference data, stamps their billstatus and saves
 * them. The order of these steps is needed: the target objects only exist after a successful push,
 * and the status has to be set before the save so that the stored bills carry it.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.LineTypeUtil;

/**
 * Pushes acceptance bills (pm_puracceptbill) from sale-out bills (pur_saloutstock) through bill
 * conversion.
 */
public class PurSalStockPushHelper {
    private static final Log log = LogFactory.getLog(PurSalStockPushHelper.class);
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    /**
     * Pushes the acceptance lines (line type with the acceptance flag) of the sale-out bills to
     * pm_puracceptbill, with paramMap as the push's custom params, and saves the bills made with
     * the billstatus param. Returns the saved acceptance bills; empty when no line is an
     * acceptance line or the push fails.
     */
    public static List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> salOutBills, Map<String, String> paramMap) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(16);
        for (DynamicObject bill : salOutBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                if (LineTypeUtil.isLineTypeacceptance(entry)) {
                    // Each row names its bill by primary key and its line by the materialentry key
                    // and entry id, so only those lines are converted, not whole bills.
                    ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
                    row.setEntryEntityKey("materialentry");
                    row.setEntryPrimaryKeyValue(entry.getPkValue());
                    selectedRows.add(row);
                }
            }
        }
        if (selectedRows.isEmpty()) {
            return new ArrayList<>(0);
        }
        PushArgs pushArgs = new PushArgs("pur_saloutstock", PM_PURACCEPTBILL, selectedRows);
        // A null paramMap is allowed: the push then runs with no custom params, and the bills get
        // status A.
        if (paramMap != null) {
            for (Map.Entry<String, String> param : paramMap.entrySet()) {
                pushArgs.addCustomParam(param.getKey(), param.getValue());
            }
        }
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A failed push is logged at info level and returned as an empty list, the same result as
        // when no line is an acceptance line, so callers cannot tell the two cases apart.
        if (!result.isSuccess()) {
            log.info("@@@发货单下推验收单失败：" + result.getMessage());
            return new ArrayList<>(0);
        }
        // The provider fills the references of the converted objects through
        // BusinessDataServiceHelper.loadRefence before they are saved.
        List<DynamicObject> acceptBills = result.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objects, IDataEntityType dataEntityType) {
                BusinessDataServiceHelper.loadRefence(objects, dataEntityType);
            }
        }, EntityMetadataCache.getDataEntityType(PM_PURACCEPTBILL));
        // The bills take the billstatus param, or "A" (saved) when none is given.
        String billStatus = paramMap == null || paramMap.get("billstatus") == null ? "A" : paramMap.get("billstatus");
        for (DynamicObject acceptBill : acceptBills) {
            acceptBill.set("billstatus", billStatus);
        }
        SaveServiceHelper.save(acceptBills.toArray(new DynamicObject[0]));
        return acceptBills;
    }
}
