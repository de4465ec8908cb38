/*
 * Decides, before provisional-estimate write-off, which remote service reports the
 * still-unverified quantity for a batch of bills, choosing by the license mode type and the
 * srcbilltype custom parameter. When the mode type is 2 or 4, only sfc_processsettlebill is
 * accepted, and mmc/sfc getSettleBillRestApQty is called with a parameter list. Otherwise only
 * im_mdc_omcmplinbill is accepted, and the im service getUnVerifyQty is called with a gathered map
 * that also names the entity. Any other source bill type yields null.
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
 *  暂估核销之前判断是否核销更新暂估数量  自建
 */
public final class PurVerifyCheckStockBillStdForOmSelfPlugin extends AbstractCustomParamPlugin {
    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicStdParamArgs cosmicStdParamArgs = new ScMultiCosmicStdParamArgs();
        // Stays null when the custom parameter is missing or empty; a null entity then fails the
        // entity check in either branch and the method returns null.
        String entity = null;
        String customSrcBillType = (String) getMultiCustomParam().get("srcbilltype");
        if (customSrcBillType != null && !customSrcBillType.isEmpty()) {
            entity = customSrcBillType;
        }
        int modeType = LicenseServiceHelper.getModeType();
        // Mode types 2 and 4 take the sfc branch; every other value takes the im branch.
        boolean isxk= modeType == 2 || modeType == 4;
        Map<String, Object> toStockParamMap = new HashMap<>(16);
        if(isxk){
            if(!"sfc_processsettlebill".equals(entity)){
                return null;
            }
            cosmicStdParamArgs.setCloudId("mmc");
            cosmicStdParamArgs.setAppId("sfc");
            cosmicStdParamArgs.setServiceName("SfcSupColService");
            cosmicStdParamArgs.setMethodName("getSettleBillRestApQty");
            // Ids are collected as a set, so repeated source entries are sent once. Bills with a
            // null or empty srcentryid are skipped, while non-numeric text throws
            // NumberFormatException from parseLong.
            Collection<Long> salOutStockEntryIds = new HashSet<>(1024);
            for (DynamicObject bill : dynamicObjects) {
                String srcEntryId = bill.getString("srcentryid");
                if (srcEntryId != null && !srcEntryId.isEmpty()) {
                    salOutStockEntryIds.add(Long.parseLong(srcEntryId));
                }

            }
            // The ids travel as a JSON string rather than a collection; this branch sends no
            // entity key and uses the PARAMLIST type.
            toStockParamMap.put("entryIdList", SerializationUtils.toJsonString(salOutStockEntryIds));
            cosmicStdParamArgs.setParamMap(toStockParamMap);
            cosmicStdParamArgs.setParamType(MServiceParamType.PARAMLIST);
            cosmicStdParamArgs.setIsnewTx(false);
        }else{
            if(!"im_mdc_omcmplinbill".equals(entity)){
                return null;
            }
            cosmicStdParamArgs.setCloudId("scmc");
            cosmicStdParamArgs.setAppId("im");
            cosmicStdParamArgs.setServiceName("MdcOmCmplinToPurReceiveAndQueryUnVerifyQtyService");
            cosmicStdParamArgs.setMethodName("getUnVerifyQty");
            Collection<Long> salOutStockEntryIds = new HashSet<>(1024);
            for (DynamicObject bill : dynamicObjects) {
                String srcEntryId = bill.getString("srcentryid");
                if (srcEntryId != null && !srcEntryId.isEmpty()) {
                    salOutStockEntryIds.add(Long.parseLong(srcEntryId));
                }

            }
            // Unlike the sfc branch, the entity name goes with the ids and the map is passed as
            // GATHERMAP.
            toStockParamMap.put("entity", entity);
            toStockParamMap.put("entryIdList", SerializationUtils.toJsonString(salOutStockEntryIds));
            cosmicStdParamArgs.setParamMap(toStockParamMap);
            cosmicStdParamArgs.setParamType(MServiceParamType.GATHERMAP);
            cosmicStdParamArgs.setIsnewTx(false);
        }

        return cosmicStdParamArgs;
    }
}
