/*
 * Builds a query for the summed base quantities of purchase-order entries whose business type is
 * not OM, sent to the im service getMainSumBaseQty. The filter mirrors the OM variant but has no
 * license-mode check. The distinct poentryid values are sent as a JSON string rather than a
 * collection.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * <p>
 * 按非OM业务类型的订单分录查询基本数量汇总
 */
public final class PurQueryStockBasicQtyOrderRowForCosmicStdPlugin extends AbstractCustomParamPlugin {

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
            // A Long id not in the OM list, or a DynamicObject the helper rejects, keeps the row.
            // A null or other value matches neither branch, so such rows go to neither this
            // variant nor the OM one.
            Object businesstypeId = dy.get("businesstype");
            if (businesstypeId instanceof Long) {
                if (!pmOmBussnissTypeIds.contains(businesstypeId))
                {
                    dys.add(dy);
                }
            } else if (businesstypeId instanceof DynamicObject) {
                if (!BussinessTypeUtils.checkOmBussinessType((DynamicObject) businesstypeId)) {
                    dys.add(dy);
                }
            }
        }
        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("im");
        cosmicStdParamArgs.setServiceName("PoToReceiveBotpService");
        cosmicStdParamArgs.setMethodName("getMainSumBaseQty");
        Collection<Long> coreBillEntryIds = new HashSet<>(1024);
        // parseLong throws on a non-numeric poentryid. Blank ones are skipped, so the set may end
        // up empty and still be sent.
        for (DynamicObject bill :dys) {
            String poEntryId = bill.getString("poentryid");
            if (poEntryId != null && !poEntryId.isEmpty()) {
                coreBillEntryIds.add(Long.parseLong(poEntryId));
            }
        }
        // The set is serialised, so ids 11 and 12 travel as a JSON array string such as [11,12],
        // in hash-set order.
        toStockParamMap.put("coreBillEntryIds", SerializationUtils.toJsonString(coreBillEntryIds));
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        cosmicStdParamArgs.setIsnewTx(false);
        return cosmicStdParamArgs;
    }
}
