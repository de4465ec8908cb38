/*
 * Deletes, in a downstream stock system, the direct transfer bills linked to purchase module
 * receipts, then clears those links on the receipts. Only receipts with source type "2" and
 * confirm status "B" or "E" are sent, whatever their receipt type, and the request carries action
 * "STK_TransferDirect". assembleJointParam puts the receipt ids into the request's custom map
 * under "data". callBack reloads those receipts, unlinks the entries whose downstream ids the flow
 * reports deleted, and saves them. On a failure reply it throws, unless every error says the bill
 * may already be gone.
 */
package kd.scm.pur.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 云际互联，同步删除供应云库存域转储单
 */
public final class PurDeleteToRedTransferForXKStdByOmPlugin extends AbstractCustomParamPlugin {

    /**
     * Adds the entry's downstream bill id, aliased to "downstreambillid", and the header fields
     * srctype, receipttype and cfmstatus to the base selection, so that assembleJointParam can
     * read them by those short names.
     */
    @Override
    protected Collection<String> getProperty() {

        Collection<String> propertys = super.getProperty();
        propertys.add("materialentry.downstreambillid downstreambillid");
        propertys.add("srctype");
        propertys.add("receipttype");
        propertys.add("cfmstatus");
        return propertys;
    }

    /**
     * Uses the aliased name "downstreambillid", not "materialentry.downstreambillid", to match
     * what getProperty selects.
     */
    protected Set<String> getGroupKeys() {

        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("downstreambillid");
        groupKey.add("srctype");
        groupKey.add("receipttype");
        groupKey.add("cfmstatus");
        return groupKey;
    }

    /**
     * Returns null, and sends nothing, when no row qualifies or no qualifying row carries a real
     * downstream id.
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        // The receipt type is not checked here. Any row with srctype "2" and cfmstatus "B" or "E"
        // passes.
        List<DynamicObject> collect = dynamicObjects.stream()
            .filter(dy -> "2".equals(dy.getString("srctype")) && ("B".equals(dy.getString("cfmstatus")) || "E".equals(dy.getString("cfmstatus"))))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return null;
        }
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();

        StringBuilder downstreambillids = new StringBuilder();
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject dynamicObject : collect) {
            String downstreambillid = dynamicObject.getString("downstreambillid");
            // Rows whose downstream id is blank or "0" are skipped entirely, so their receipt id
            // never reaches the ids list that callBack reloads.
            if (StringUtils.isNotBlank(downstreambillid) && !"0".equals(downstreambillid)) {
                downstreambillids.append(dynamicObject.getString("downstreambillid"));
                downstreambillids.append(",");
                ids.add(dynamicObject.getLong("id"));
            }
        }

        // Removes the last comma. For example, ids "2001" and "2002" give "2001,2002", and if
        // nothing was appended the method returns null.
        if (downstreambillids != null && downstreambillids.length() > 0) {
            downstreambillids.deleteCharAt(downstreambillids.length() - 1);
        } else {//为空则不执行后续逻辑
            return null;
        }
        // 下游标准解决方案标识
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        // The cloud and app ids, together with "IscFlowService" and "execute", name the service
        // the request is sent to.
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");

        multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscFlowService");
        multiCosmicIscParamArgs.getStdDelegate().setMethodName("execute");
        // The execute service number is taken from the channel's ISC link number, and the source
        // number names the deletion service flow.
        multiCosmicIscParamArgs.setIscExecuteServiceNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceType("isc_service_flow");
        multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_XK_STOCK_DELETE_API");

        // The action name is the only payload value that differs from the red inbound variant. The
        // "data" and "ids" keys are read back in callBack and must not change.
        Map<String, Object> map = new HashMap<>(16);
        map.put("downstreambillids", downstreambillids);
        map.put("actionName", "STK_TransferDirect");
        map.put("ids", ids);
        multiCosmicIscParamArgs.putCustomMap("data", map);
        if (logger.isInfoEnabled()) {
            logger.info("PurDeleteToInStockForXKStdByOmPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
        }
        return multiCosmicIscParamArgs;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base callback runs first. After that, a blank message or a missing "output" or
        // "resList" in the parsed JSON makes the method return without any change.
        super.callBack(scDataHandleResult);
        ScMultiParamArgs reqParams = scDataHandleResult.getReqParams();
        String message = scDataHandleResult.getMessage();
        if (scDataHandleResult.isSuccess()) {
            if (StringUtils.isBlank(message)) {//照理这里map不会为空
                return;
            }
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(message, Map.class);
            if (resultMap == null) {
                return;
            }
            Map<String, Object> output = (Map<String, Object>) resultMap.get("output");
            if (output == null) {
                return;
            }
            Map<String, Object> resList = (Map<String, Object>) output.get("resList");
            if (resList == null) {
                return;
            }

            // When "IsSuccess" is true, the "Id" of each map in "SuccessEntitys" is kept as a
            // string, to be compared with the entries' downstream ids.
            Boolean isSuccess = (Boolean) resList.get("IsSuccess");
            if (isSuccess) {
                List<String> successIds = new ArrayList<>(8);
                List<Object> successEntitys = (List<Object>) resList.get("SuccessEntitys");
                for (Object obj : successEntitys) {
                    if (obj instanceof Map) {
                        Map<String, Object> successEntitysMap = (Map<String, Object>) obj;
                        Object successId = successEntitysMap.get("Id");
                        successIds.add(String.valueOf(successId));
                    }
                }
                // The cast expects the request object that assembleJointParam returned, whose
                // "data" map holds the receipt ids.
                ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = (ScMultiCosmicIscParamArgs) reqParams;
                Map<String, Object> paramMap = multiCosmicIscParamArgs.getCustomMap();
                if (CollectionUtils.isEmpty(paramMap)) {
                    return;
                }
                Object dataObj = paramMap.get("data");

                if (dataObj == null) {
                    return;
                }

                Map<String, Object> data = (Map<String, Object>) dataObj;
                List<Long> ids = (List<Long>) data.get("ids");
                // Loads only the receipts sent in the request, with just their id and link fields.
                QFilter qf = new QFilter("id", "in", ids);
                DynamicObject[] dys =
                    BusinessDataServiceHelper.load("pur_modulereceipt", "id,materialentry.id,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid",
                        new QFilter[] {qf});
                for (DynamicObject dy : dys) {
                    DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
                    for (DynamicObject dyentry : dyentrys) {
                        if (dyentry.get("downstreambillid") != null) {
                            String downstreambillid = dyentry.getString("downstreambillid");
                            // An entry is unlinked only when its downstream id was reported
                            // deleted. Its bill number, entry id and bill id are all set to empty
                            // strings.
                            if (successIds.contains(downstreambillid)) {
                                dyentry.set("downstreambillno", "");
                                dyentry.set("downstreambillentryid", "");
                                dyentry.set("downstreambillid", "");
                            }
                        }
                    }
                }
                // The save runs once for all loaded receipts, even those with no entry changed.
                if (dys != null && dys.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dys);
                }

            }
            // 下游删除失败
            else {
                // The failure branch drops any error containing this localized text and throws the
                // rest as one RuntimeException, joined with no separator. For example, one
                // matching error plus "Y" throws "Y", and only matching errors throw nothing.
                String errorMessage = ResManager.loadKDString("可能已经被删除。", "PurDeleteToInStockForXKStdByOmPlugin_0", "scm-pur-mservice");

                List<Object> errors = (List<Object>) resList.get("Errors");
                StringBuilder sb = new StringBuilder();
                for (Object obj : errors) {
                    if (obj instanceof Map) {
                        Map<String, Object> errorMap = (Map<String, Object>) obj;
                        String errorMsg = (String) errorMap.get("Message");
                        if (!errorMsg.contains(errorMessage)) {
                            sb.append(errorMsg);
                        }
                    }
                }
                if (sb.length() > 0) {
                    throw new RuntimeException(sb.toString());
                }
            }

        }

    }

}
