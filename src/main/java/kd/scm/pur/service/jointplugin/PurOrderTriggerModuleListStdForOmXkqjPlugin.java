/*
 * Builds a call to the pur service queryAndPushMftStockToModuleList that carries the distinct
 * production-order entry ids found in the given rows, or returns null when there are none. The ids
 * go in a GATHERMAP parameter map under orderEntryIds.
 */
package kd.scm.pur.service.jointplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * <p>
 * 按生产订单分录查询并推送生产库存到模块清单
 */
public final class PurOrderTriggerModuleListStdForOmXkqjPlugin extends AbstractCustomParamPlugin {
    /**
     * 组装联动参数
     *
     * @param dynamicObjects 参数
     * @return 联动参数
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        cosmicStdParamArgs.setCloudId("scm");
        cosmicStdParamArgs.setAppId("pur");
        cosmicStdParamArgs.setServiceName("IBillGenericService");
        cosmicStdParamArgs.setMethodName("queryAndPushMftStockToModuleList");
        Set<Long> orderEntryIds = new HashSet<>(1024);
        // Null or empty ids are skipped; any other value must parse as a long, or parseLong
        // throws. Duplicates collapse in the set, so rows with 7, 7 and 8 send {7, 8}.
        for (DynamicObject entry : dynamicObjects) {
            String mftorderentryid = entry.getString("mftorderentryid");
            if (mftorderentryid != null && !mftorderentryid.isEmpty()) {
                orderEntryIds.add(Long.parseLong(mftorderentryid));
            }
        }
        // Null is returned when no row had an id, so no call is made.
        if (CollectionUtils.isEmpty(orderEntryIds)) {
            return null;
        }
        cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
        Map<String, Object> orderEntryIdsParamMap = new HashMap<>(16);
        orderEntryIdsParamMap.put("orderEntryIds", orderEntryIds);
        cosmicStdParamArgs.setParamMap(orderEntryIdsParamMap);
        return cosmicStdParamArgs;
    }
}
