/*
 * Builds a query for the inbound base quantities of purchase-order entries whose business type is
 * OM, addressed to the om service getInWarehouseBaseQtyByMainBillId. Rows are first filtered to OM
 * types, the call is then skipped for license modes 2 and 4, and finally the distinct poentryid
 * values are collected as longs. It pairs with the non-OM variant, which keeps the opposite rows.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * <p>
 * 按OM业务类型的订单分录查询入库基本数量
 */
public final class PurQueryStockBasicQtyOrderRowForCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

    /**
     * 组装联动参数
     *
     * @param dynamicObjects 参数
     * @return 联动参数
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return null;
        }
        List<Long> pmOmBussnissTypeIds = BussinessTypeUtils.getOmBussnissTypeIds();
        List<DynamicObject> dys = new ArrayList<>(8);
        for (DynamicObject dy : dynamicObjects) {
            // businesstype may arrive as a Long id, which is checked against the OM id list, or as
            // a loaded DynamicObject, which is checked by the helper. Any other value, null
            // included, drops the row.
            Object businesstypeId = dy.get("businesstype");
            if (businesstypeId instanceof Long) {
                if (pmOmBussnissTypeIds.contains(businesstypeId)) {
                    dys.add(dy);
                }
            } else if (businesstypeId instanceof DynamicObject) {
                if (BussinessTypeUtils.checkOmBussinessType((DynamicObject) businesstypeId)) {
                    dys.add(dy);
                }
            }
        }
        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

        // The license check comes after filtering, so null is returned both when no OM rows exist
        // and in modes 2 and 4.
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;
        if (isxk) {
            return null;
        }

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        cosmicStdParamArgs.setCloudId("mmc");
        cosmicStdParamArgs.setAppId("om");
        cosmicStdParamArgs.setServiceName("OmForSrmService");
        cosmicStdParamArgs.setMethodName("getInWarehouseBaseQtyByMainBillId");
        Collection<Long> coreBillEntryIds = new HashSet<>(1024);
        // Blank ids are skipped. If every row lacks one, the call is still built with an empty
        // set, while a non-numeric id makes parseLong throw.
        for (DynamicObject bill : dys) {
            String poEntryId = bill.getString("poentryid");
            if (poEntryId != null && !poEntryId.isEmpty()) {
                coreBillEntryIds.add(Long.parseLong(poEntryId));
            }
        }
        toStockParamMap.put("coreBillEntryIds", coreBillEntryIds);
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        // Clears the new-transaction flag, as the other stock-quantity queries in this package do.
        cosmicStdParamArgs.setIsnewTx(false);
        return cosmicStdParamArgs;
    }
}
