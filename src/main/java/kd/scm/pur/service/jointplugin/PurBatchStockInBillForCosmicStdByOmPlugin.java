/*
 * Builds the joint call that pushes outsourced purchase orders to outsourced completion inbound
 * bills. It reads the source and target entities from the custom parameters, falling back to
 * defaults, and delegates the payload to PurBatchStockPushParamAssmbleUtil.buildPushParam. The
 * payload is sent to OmPurOrderOpmService.omPurOrderBillPush in the scmc/pm app.
 */
package kd.scm.pur.service.jointplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * @Description 委外采购订单下推委外完工入库单批量参数组装类
 */
public final class PurBatchStockInBillForCosmicStdByOmPlugin extends AbstractCustomParamPlugin {

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        // The custom parameter object is dereferenced directly here, so it must be non-null;
        // buildPushParam's own null check is never reached from this path.
        MultiCustomParam multiCustomParam = getMultiCustomParam();
        String sourceEntity = (String) multiCustomParam.get("sourceEntity");
        String targetEntity = (String) multiCustomParam.get("targetEntity");

        // A blank or absent value falls back to the default, so the custom parameters only need to
        // set an entity in order to override it.
        String sourceEntityStr = StringUtils.isBlank(sourceEntity)?"pm_om_purorderbill":sourceEntity;
        String targetEntityStr = StringUtils.isBlank(targetEntity)?"im_mdc_omcmplinbill":targetEntity;
        Map<String, Object> toStockParamMap =PurBatchStockPushParamAssmbleUtil.buildPushParam(multiCustomParam,dynamicObjects,
                sourceEntityStr,targetEntityStr);
        cosmicStdParamArgs.setCloudId("scmc");
        cosmicStdParamArgs.setAppId("pm");
        cosmicStdParamArgs.setServiceName("OmPurOrderOpmService");
        cosmicStdParamArgs.setMethodName("omPurOrderBillPush");
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        cosmicStdParamArgs.setIsnewTx(false);
        // The whole argument object, including the full payload, is serialized only when info
        // logging is enabled.
        if (logger.isInfoEnabled()) {
            logger.info("PurBatchStockInBillForCosmicStdByOmPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }
}
