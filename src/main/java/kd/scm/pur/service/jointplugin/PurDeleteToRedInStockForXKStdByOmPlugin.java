/*
 * Deletes, in a downstream stock system, the red inbound bills linked to purchase module receipts,
 * then unlinks those bills from the receipts. getProperty selects the header and entry fields that
 * assembleJointParam filters on: source type "1", receipt type "1" or "3", and confirm status "B"
 * or "E". assembleJointParam builds an ISC service-flow request with action "PUR_MRB" and stores
 * the receipt ids under the custom map key "data". callBack reads those ids back from the same
 * request and parses the downstream reply. For each downstream id reported deleted, it clears the
 * link fields on the matching material entries and saves the receipts.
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
 * 云际互联，同步删除供应云库存域红字入库单
 */
public final class PurDeleteToRedInStockForXKStdByOmPlugin extends AbstractCustomParamPlugin {

    /**
     * Keeps the base field list and adds the entry's downstream bill id under the alias
     * "downstreambillid", plus three header fields. The filter and loop in assembleJointParam read
     * all four by these exact names through getString.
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
     * Lists the same four names that getProperty selects, with the entry field under its alias
     * rather than its full path. A rename in one method must be made in the other.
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
     * Returns null, so that no request is built, when no row passes the filter or no passing row
     * has a usable downstream id.
     */
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {

        // A row qualifies only when all three hold: srctype "1", receipttype "1" or "3", and
        // cfmstatus "B" or "E".
        List<DynamicObject> collect = dynamicObjects.stream()
            .filter(dy -> "1".equals(dy.getString("srctype")) && ("1".equals(dy.getString("receipttype")) || "3".equals(dy.getString("receipttype"))) &&
                ("B".equals(dy.getString("cfmstatus")) || "E".equals(dy.getString("cfmstatus"))))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return null;
        }
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();

        StringBuilder downstreambillids = new StringBuilder();
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject dynamicObject : collect) {
            String downstreambillid = dynamicObject.getString("downstreambillid");
            // A blank or "0" downstream id means no linked bill. Such a row is left out of both
            // the id string and the ids list, so callBack never touches its receipt.
            if (StringUtils.isNotBlank(downstreambillid) && !"0".equals(downstreambillid)) {
                downstreambillids.append(dynamicObject.getString("downstreambillid"));
                downstreambillids.append(",");
                ids.add(dynamicObject.getLong("id"));
            }
        }

        // Drops the trailing comma. For example, rows with downstream ids "1001", "0" and "1002"
        // build "1001,1002," and leave "1001,1002", with the two matching receipt ids in ids.
        if (downstreambillids != null && downstreambillids.length() > 0) {
            downstreambillids.deleteCharAt(downstreambillids.length() - 1);
        } else {//为空则不执行后续逻辑
            return null;
        }
        // 下游标准解决方案标识
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        // These delegate settings route the call to the service "IscFlowService" and its method
        // "execute".
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");

        multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscFlowService");
        multiCosmicIscParamArgs.getStdDelegate().setMethodName("execute");
        // The service number comes from the channel's ISC link number, and the source type and
        // number pick the service flow that performs the deletion.
        multiCosmicIscParamArgs.setIscExecuteServiceNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceType("isc_service_flow");
        multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_XK_STOCK_DELETE_API");

        // callBack reads "data" and then "ids" back from the request, so these keys must stay as
        // they are. The receipt ids are what callBack reloads, and the comma-joined downstream ids
        // and the action name go to the flow.
        Map<String, Object> map = new HashMap<>(16);
        map.put("downstreambillids", downstreambillids);
        map.put("actionName", "PUR_MRB");
        map.put("ids", ids);
        multiCosmicIscParamArgs.putCustomMap("data", map);
        // The info check skips serializing the whole request when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info("PurDeleteToInStockForXKStdByOmPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
        }
        return multiCosmicIscParamArgs;
    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The base handling runs first. After that, a blank message or a missing "output" or
        // "resList" level ends the method quietly, without an error.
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

            // On success, each "Id" in "SuccessEntitys" is turned into a string with
            // String.valueOf, so it can be compared with the string form of an entry's downstream
            // id.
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
                // Relies on the request being the ScMultiCosmicIscParamArgs that
                // assembleJointParam built, because the receipt ids are taken from its custom map.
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
                // Reloads only the receipts sent in the request, and only their link fields, so
                // the save touches just those fields.
                QFilter qf = new QFilter("id", "in", ids);
                DynamicObject[] dys =
                    BusinessDataServiceHelper.load("pur_modulereceipt", "id,materialentry.id,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid",
                        new QFilter[] {qf});
                for (DynamicObject dy : dys) {
                    DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
                    for (DynamicObject dyentry : dyentrys) {
                        // Only entries whose downstream id is in the success list are unlinked.
                        // For example, with success ids ["1001"], an entry linked to "1001" loses
                        // its bill number, entry id and bill id, and one linked to "1002" keeps
                        // them.
                        if (dyentry.get("downstreambillid") != null) {
                            String downstreambillid = dyentry.getString("downstreambillid");
                            if (successIds.contains(downstreambillid)) {
                                dyentry.set("downstreambillno", "");
                                dyentry.set("downstreambillentryid", "");
                                dyentry.set("downstreambillid", "");
                            }
                        }
                    }
                }
                // Every loaded receipt is saved, including those with no entry changed.
                if (dys != null && dys.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dys);
                }

            }
            // 下游删除失败
            else {
                // On failure, any error whose message contains this localized "may already have
                // been deleted" text is ignored. The other messages are joined with no separator
                // and thrown together. For example, errors "…可能已经被删除。" and "X" throw "X", and if
                // every error matches, nothing is thrown.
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
