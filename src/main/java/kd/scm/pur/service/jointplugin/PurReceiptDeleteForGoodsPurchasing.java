/*
 * Builds the cross-system call that runs when purchase receipts are deleted. getDynamicObjects
 * narrows the loaded receipts to those whose business type passes
 * checkIsMalPurchasingBussinessType. assembleJointParam turns those receipts into a request for
 * the scp app's receiptDeleteWriteBackSalOutStock method, carrying only the sales-outbound entry
 * ids referenced by the receipts' material rows.
 */
package kd.scm.pur.service.jointplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.util.BussinessTypeUtils;

/**
 * 采购收货单删除反写销售出库单
 */
public class PurReceiptDeleteForGoodsPurchasing extends AbstractCustomParamPlugin {

    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        List<DynamicObject> queryDynamicObjects = this.loadDynamicObjects(pkIds);
        // Receipts of any other business type are dropped here, so their material rows never
        // contribute sales-outbound entry ids.
        return queryDynamicObjects.stream().filter(dy -> BussinessTypeUtils.
                checkIsMalPurchasingBussinessType(dy.getDynamicObject("businesstype"))).collect(Collectors.toList());
    }

    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // A set, so a sales-outbound entry referenced by several receipt rows is sent once; with
        // no receipts the set stays empty and a request is still returned rather than null.
        Set<Long> saloutEntryIdSet = new HashSet<>(16);
        for (DynamicObject receipt : dynamicObjects) {
            DynamicObjectCollection materialentry = receipt.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentry) {
                saloutEntryIdSet.add(entry.getLong("saloutentryid"));
            }
        }

        ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        scMultiParamArgs.setCloudId("scm");
        scMultiParamArgs.setAppId("scp");
        scMultiParamArgs.setServiceName("IPurSalOutStockToReceive");
        scMultiParamArgs.setMethodName("receiptDeleteWriteBackSalOutStock");
        toStockParamMap.put("saloutEntryIdSet",saloutEntryIdSet);
        scMultiParamArgs.setParamMap(toStockParamMap);
        // The guard skips the JSON serialization entirely when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info("PurReceiptDeleteForGoodsPurchasing#scMultiParamArgs:{}", JSONObject.toJSONString(scMultiParamArgs));
        }

        return scMultiParamArgs;
    }
}
