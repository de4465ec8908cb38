/*
 * Deletes the inbound stock documents that an external system generated from purchase receipts,
 * then clears the downstream link on the receipt entries whose documents were deleted. getProperty
 * and getGroupKeys add the downstream bill id and the filter fields to the query, so each row
 * reaching assembleJointParam carries them as flat fields. assembleJointParam sends a comma-joined
 * list of downstream ids, plus the receipt ids, to an integration service flow. callBack reads
 * output.resList. On success it blanks the downstream fields of entries whose id appears among
 * SuccessEntitys and saves them. On failure it throws. The receipt ids reach callBack from the
 * request's custom map under data.ids.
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
 * 收货单删除下游入库单
 */
public final class PurDeleteToInStockForXKStdByOmPlugin extends AbstractCustomParamPlugin {


    /**
     * 查询增加下游单据ID及过滤用字段
     *
     * @return Collection<String>
     */
    @Override
    protected Collection<String> getProperty() {
        // The entry field gets the alias "downstreambillid" so that assembleJointParam can read it
        // straight off each row.
        Collection<String> propertys = super.getProperty();
        propertys.add("materialentry.downstreambillid downstreambillid");
        propertys.add("srctype");
        propertys.add("receipttype");
        propertys.add("cfmstatus");
        return propertys;
    }

    /**
     * 分组用的key集合：下游单据ID及过滤用字段
     *
     * @return Set<String>
     */
    protected Set<String> getGroupKeys() {
        // These names must match the aliases and fields added in getProperty and read in
        // assembleJointParam.
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("downstreambillid");
        groupKey.add("srctype");
        groupKey.add("receipttype");
        groupKey.add("cfmstatus");
        return groupKey;
    }

    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // Only rows with srctype "1", receipttype "0" and cfmstatus "B" or "E" are processed; an
        // empty result means no call is made.
        List<DynamicObject> collect = dynamicObjects.stream().filter((dy) -> {
            return "1".equals(dy.getString("srctype")) && "0".equals(dy.getString("receipttype")) && ("B".equals(dy.getString("cfmstatus")) || "E".equals(dy.getString("cfmstatus")));
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return null;
        }
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        StringBuilder downstreambillids = new StringBuilder();
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject dynamicObject : collect) {
            String downstreambillid = dynamicObject.getString("downstreambillid");
            // Blank or "0" means no downstream document exists. A receipt id may be added more
            // than once, which the later "in" filter tolerates.
            if (StringUtils.isNotBlank(downstreambillid) && !"0".equals(downstreambillid)) {
                downstreambillids.append(dynamicObject.getString("downstreambillid"));
                downstreambillids.append(",");
                ids.add(dynamicObject.getLong("id"));
            }
        }

        if (downstreambillids != null && downstreambillids.length() > 0) {
            // Drops the trailing comma, for example "501,502," becomes "501,502".
            downstreambillids.deleteCharAt(downstreambillids.length() - 1);
            // Unlike a script API call, this targets an integration service flow via
            // IscFlowService.execute.
            multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscFlowService");
            multiCosmicIscParamArgs.getStdDelegate().setMethodName("execute");
            multiCosmicIscParamArgs.setIscExecuteServiceNumber(getScDataChannelInfo().getIscLinkNumber());
            multiCosmicIscParamArgs.setIscSourceType("isc_service_flow");
            multiCosmicIscParamArgs.setIscSourceNumber("KD_SRM_XK_STOCK_DELETE_API");
            Map<String,Object> map = new HashMap<>(16);
            map.put("downstreambillids",downstreambillids);
            map.put("actionName","STK_InStock");
            map.put("ids", ids);
            multiCosmicIscParamArgs.putCustomMap("data", map);
            if (logger.isInfoEnabled()) {
                logger.info("PurDeleteToInStockForXKStdByOmPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
            }
            return multiCosmicIscParamArgs;

        }
        return  null;

    }

    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        // The parent callback runs first; everything after it applies only to successful calls
        // with a parseable message.
        super.callBack(scDataHandleResult);
        ScMultiParamArgs reqParams = scDataHandleResult.getReqParams();
        String message = scDataHandleResult.getMessage();
        if (scDataHandleResult.isSuccess()) {
            if (StringUtils.isBlank(message)) {
                return;
            }
            Map<String,Object> resultMap = SerializationUtils.fromJsonString(message,Map.class);
            if (resultMap == null) {
                return;
            }
            // The expected reply path is output → resList → IsSuccess, SuccessEntitys and Errors;
            // a missing level ends processing quietly.
            Map<String,Object> output = (Map<String,Object>)resultMap.get("output");
            if (output == null) {
                return;
            }
            Map<String,Object> resList = (Map<String,Object>)output.get("resList");
            if (resList == null) {
                return;
            }
            Boolean isSuccess = (Boolean)resList.get("IsSuccess");
            if (isSuccess) {
                List<String> successIds = new ArrayList<>(8);
                List<Object> successEntitys = (List<Object>)resList.get("SuccessEntitys");
                // Each successful Id is turned into a string with String.valueOf so it can be
                // compared with the string downstream ids; items that are not maps are ignored.
                for (Object obj : successEntitys) {
                    if (obj instanceof Map<?,?>) {
                        Map<String, Object> successEntitysMap = (Map<String, Object>) obj;
                        Object successId = successEntitysMap.get("Id");
                        successIds.add(String.valueOf(successId));
                    }
                }

                // The receipt ids are read back from the request built in assembleJointParam,
                // because the reply carries only downstream ids.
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

                // Loads whole receipts by header id, so entries whose downstream document was not
                // deleted are loaded too but left unchanged.
                QFilter qf = new QFilter("id", "in", ids);
                DynamicObject[] dys = BusinessDataServiceHelper.load("pur_modulereceipt",
                        "id,materialentry.id,materialentry.downstreambillno,materialentry.downstreambillentryid,materialentry.downstreambillid", new QFilter[]{qf});

                for (DynamicObject dy : dys) {
                    DynamicObjectCollection dyentrys = dy.getDynamicObjectCollection("materialentry");
                    for (DynamicObject dyentry : dyentrys) {
                        if (dyentry.get("downstreambillid") != null) {
                            String downstreambillid = dyentry.getString("downstreambillid");
                            // For example, with successIds ["501"] an entry linked to 501 is
                            // cleared, while one linked to 502 keeps its link.
                            if (successIds.contains(downstreambillid)) {
                                dyentry.set("downstreambillno", "");
                                dyentry.set("downstreambillentryid", "");
                                dyentry.set("downstreambillid", "");
                            }
                        }
                    }
                }

                // Saving happens only when at least one receipt was loaded.
                if (dys != null && dys.length > 0) {
                    SRMStoreDataTraceHelper.saveStoreData(dys);
                }
            } else {
                // Localized message fragment; errors containing it are skipped, so documents
                // already deleted do not fail the call.
                String errorMessage = ResManager.loadKDString("可能已经被删除。", "PurDeleteToInStockForXKStdByOmPlugin_0", "scm-pur-mservice", new Object[0]);
                List<Object> errors = (List<Object>)resList.get("Errors");
                StringBuilder sb = new StringBuilder();
                for (Object obj : errors) {
                    if (obj instanceof Map<?,?>) {
                        Map<String,Object> errorMap = (Map<String,Object>)obj;
                        String errorMsg = (String)errorMap.get("Message");
                        if (!errorMsg.contains(errorMessage)) {
                            sb.append(errorMsg);
                        }
                    }
                }
                // Throws only when some other error remains, joining the messages with no
                // separator.
                if (sb.length() > 0) {
                    throw new RuntimeException(sb.toString());
                }
            }
        }


    }
}
