/*
 * Chooses, before provisional-estimate write-off, the remote service that returns the unverified
 * quantity or amount for purchase receive, purchase in and purchase accept bills. The srcbilltype
 * custom parameter must name im_purreceivebill, im_purinbill or pm_puracceptbill; otherwise null
 * is returned before the license is consulted. The license mode type then selects pm's
 * getUnVerifyQtyOrAmountForSrm for types 2 and 4, or im's getRecOrInBillUnVerifyQty for any other
 * type. Both are sent as a gathered map holding the entity and a JSON list of source entry ids.
 */
package kd.scm.pur.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 *  暂估核销之前判断是否核销更新暂估数量
 *  采购到货单、采购入库单、采购接收单
 */
public final class PurVerifyCheckStockBillStdForSelfPlugin extends AbstractCustomParamPlugin {
    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        String entity = null;
        String customSrcBillType = (String) getMultiCustomParam().get("srcbilltype");
        if (customSrcBillType != null && !customSrcBillType.isEmpty()) {
            entity = customSrcBillType;
        }
        // This check runs before the mode type lookup, so an unsupported or missing source bill
        // type returns null in every mode; a null entity fails all three comparisons.
        if(!"im_purreceivebill".equals(entity) && !"im_purinbill".equals(entity)
                && !"pm_puracceptbill".equals(entity)){
            return null;
        }
        int modeType = LicenseServiceHelper.getModeType();
        // Mode types 2 and 4 route to pm; any other value routes to im.
        boolean isxk= modeType == 2 || modeType == 4;
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        if(isxk){
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("pm");
            cosmicStdParamArgs.setServiceName("PmSupColService");
            cosmicStdParamArgs.setMethodName("getUnVerifyQtyOrAmountForSrm");
            // Both branches use the same collection rule: unique ids only, null or empty
            // srcentryid skipped, non-numeric text throws from parseLong.
            Collection<Long> salOutStockEntryIds = new HashSet<>(1024);
            for (DynamicObject bill : dynamicObjects) {
                String srcEntryId = bill.getString("srcentryid");
                if (entity == null || entity.isEmpty()) {
                    entity = bill.getString("srcbilltype");
                }
                if (srcEntryId != null && !srcEntryId.isEmpty()) {
                    salOutStockEntryIds.add(Long.parseLong(srcEntryId));
                }

            }
            // The map shape is identical in both branches and only the target app, service and
            // method differ, so a change to the payload must be made in both places.
            toStockParamMap.put("entity", entity);
            toStockParamMap.put("entryIdList", SerializationUtils.toJsonString(salOutStockEntryIds));
            cosmicStdParamArgs.setParamMap(toStockParamMap);
            cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
            cosmicStdParamArgs.setIsnewTx(false);
        }else{
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("im");
            cosmicStdParamArgs.setServiceName("InvBillPurInfoService");
            cosmicStdParamArgs.setMethodName("getRecOrInBillUnVerifyQty");
            Collection<Long> salOutStockEntryIds = new HashSet<>(1024);
            for (DynamicObject bill : dynamicObjects) {
                String srcEntryId = bill.getString("srcentryid");
                if (entity == null || entity.isEmpty()) {
                    entity = bill.getString("srcbilltype");
                }
                if (srcEntryId != null && !srcEntryId.isEmpty()) {
                    salOutStockEntryIds.add(Long.parseLong(srcEntryId));
                }

            }
            toStockParamMap.put("entity", entity);
            toStockParamMap.put("entryIdList", SerializationUtils.toJsonString(salOutStockEntryIds));
            cosmicStdParamArgs.setParamMap(toStockParamMap);
            cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
            cosmicStdParamArgs.setIsnewTx(false);
        }

        return cosmicStdParamArgs;
    }
}
