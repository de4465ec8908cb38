/*
 * Builds a query for the summed stock base quantities of delivery entries whose business type is
 * OM, sent to the om service getStockSumBaseQty. Rows are filtered to OM types, the call is
 * skipped in license modes 2 and 4, and the distinct entryid strings are sent as a collection.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * <p>
 * 按OM业务类型的发货分录查询库存基本数量汇总
 */
public final class PurQueryStockBasicQtySalStockRowForCosmicByOmStdPlugin extends AbstractCustomParamPlugin {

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
        // Unlike the order-row plugins, businesstype is read only as a DynamicObject and passed
        // straight to the OM check.
        List<DynamicObject> dys = dynamicObjects.stream().filter(dy -> BussinessTypeUtils.checkOmBussinessType(dy.getDynamicObject("businesstype"))).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

		// Checked after filtering, so null results both when no rows are OM and in modes 2 and 4.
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
        cosmicStdParamArgs.setMethodName("getStockSumBaseQty");
        Collection<String> salOutStockEntryIds = new HashSet<>(8);
        // Ids stay strings without parsing, and duplicates collapse in the set. Blank ones are
        // skipped, so an empty set can still be sent.
        for (DynamicObject bill :dys) {
            String entryid = bill.getString("entryid");
            if (entryid != null && !entryid.isEmpty()) {
                salOutStockEntryIds.add(entryid);
            }
        }
        toStockParamMap.put("salOutStockEntryIds", salOutStockEntryIds);
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        cosmicStdParamArgs.setIsnewTx(false);
        return cosmicStdParamArgs;
    }
}
