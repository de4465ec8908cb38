/*
 * Builds a query for the summed stock base quantities of delivery entries whose business type is
 * not OM, sent to the im service getStockSumBaseQty. It is the complement of the OM delivery
 * variant and has no license-mode check. The distinct entryid strings travel as a JSON string.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * <p>
 * 按非OM业务类型的发货分录查询库存基本数量汇总
 */
public final class PurQueryStockBasicQtySalStockRowForCosmicStdPlugin extends AbstractCustomParamPlugin {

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
        // Keeps the rows the OM check rejects, the exact opposite of the OM variant's filter.
        List<DynamicObject> dys = dynamicObjects.stream().filter(dy -> !BussinessTypeUtils.checkOmBussinessType(dy.getDynamicObject("businesstype"))).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dys)) {
            return null;
        }

        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("im");
        cosmicStdParamArgs.setServiceName("PoToReceiveBotpService");
        cosmicStdParamArgs.setMethodName("getStockSumBaseQty");
        Collection<String> salOutStockEntryIds = new HashSet<>(1024);
        // Blank entry ids are skipped, so the rows may contribute nothing and the call still goes
        // out with an empty collection.
        for (DynamicObject bill :dys) {
            String entryid = bill.getString("entryid");
            if (entryid != null && !entryid.isEmpty()) {
                salOutStockEntryIds.add(entryid);
            }
        }
        // Serialised with the SerializationUtils imported here, so the service receives text, for
        // example ["5001","5002"] for two ids.
        toStockParamMap.put("salOutStockEntryIds", SerializationUtils.toJsonString(salOutStockEntryIds));
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        cosmicStdParamArgs.setIsnewTx(false);
        return cosmicStdParamArgs;
    }
}
