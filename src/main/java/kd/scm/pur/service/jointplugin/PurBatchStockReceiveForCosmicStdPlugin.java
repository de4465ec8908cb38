/*
 * Builds the joint call that pushes purchase orders to purchase receive bills from sales outbound
 * rows. The source and target entities come from the custom parameters, with pm_purorderbill and
 * im_purreceivebill as defaults, and PurBatchStockPushParamAssmbleUtil builds the payload. The
 * call goes to IPurSalOutStockToReceive.salOutStockToReceive in scm/scp.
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
 *@Description 采购订单下推收货单批量参数组装类
 */
public final class PurBatchStockReceiveForCosmicStdPlugin extends AbstractCustomParamPlugin {

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        // The custom parameter object must be non-null, since get is called on it directly.
        MultiCustomParam multiCustomParam = getMultiCustomParam();
        String sourceEntity = (String) multiCustomParam.get("sourceEntity");
        String targetEntity = (String) multiCustomParam.get("targetEntity");

        // A blank value, including one missing from the parameters, falls back to the default
        // entity.
        String sourceEntityStr = StringUtils.isBlank(sourceEntity)?"pm_purorderbill":sourceEntity;
        String targetEntityStr = StringUtils.isBlank(targetEntity)?"im_purreceivebill":targetEntity;
        Map<String, Object> toStockParamMap =PurBatchStockPushParamAssmbleUtil.buildPushParam(multiCustomParam,dynamicObjects,
                sourceEntityStr,targetEntityStr);
        cosmicStdParamArgs.setCloudId("scm");
        cosmicStdParamArgs.setAppId("scp");
        cosmicStdParamArgs.setServiceName("IPurSalOutStockToReceive");
        cosmicStdParamArgs.setMethodName("salOutStockToReceive");
        cosmicStdParamArgs.setParamMap(toStockParamMap);
        cosmicStdParamArgs.setIsnewTx(false);
        // The full argument object, payload included, is serialized only when info logging is on.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(cosmicStdParamArgs));
        }
        return cosmicStdParamArgs;
    }
}
