/*
 * Exposes cross-module endpoints for the purchasing collaboration app. Most public methods take a
 * loosely typed map or list, check it, load bills with QFilter, change fields, and save through
 * SRMStoreDataTraceHelper or the operation service, answering with a map of "success" and
 * "message". The only state shared between calls is appCache, where updateWriteOffBillByImId keeps
 * the last write-off direction per bill number. updatePurWriteOffStatus drives
 * updateWriteOffBillByImId and writeBack in one transaction. updatePurInvoiceEntry uses
 * getPurEntryIdSet to trace source rows to invoice rows, and pushBillToPurPayApply runs a push,
 * renumbering in handleTargetdata, then save, submit and audit.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.checkmapping.PurAutoPushService;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.multisystemjoint.business.MultiDataChannelHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.common.util.PurModuleReceiptHelper;
import kd.scm.common.util.ScmcUtil;
import kd.scm.common.util.billfieldmapping.PbdBillfieldmappingUtils;
import kd.scm.pur.business.PurBatchStockHelper;
import kd.scm.pur.business.PurModuleListHelper;
import kd.scm.pur.business.PurOrderBillHelper;
import kd.scm.pur.business.PurReceiptDeleteHelper;
import kd.scm.pur.business.PurSalStockPushHelper;
import kd.scm.pur.common.util.PurOrderBillActiveToPurOrderOpUtil;
import kd.scm.pur.opplugin.util.PurReceiptReturnUtil;
import kd.scm.pur.opplugin.util.PurReturnUtil;

/**
 * Apart from appCache the methods keep no state between calls. Most report failure through the
 * result map, but updatePurInvoiceEntry throws KDException on an empty map, pushBillToPurPayApply
 * rethrows push errors, and the plain delegating methods pass exceptions through.
 */
public class BillGenericService implements IBillGenericService {
    private static Log log = LogFactory.getLog(BillGenericService.class);
    /**
     * Keys are bill numbers and values are "writeoff" or "backwriteoff", written only in
     * updateWriteOffBillByImId. The key is the billno alone, without the entity key, so bills of
     * different entities with the same number share one entry.
     */
    private IAppCache appCache = AppCache.get("scm-pur-billgenericservice");
    private static final String IM_PURINBILL = "im_purinbill";
    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    /**
     * updateWriteOffBillByImId and writeBack also hard-code their own field and entry keys rather
     * than reading constants.
     */
    private static final String IM_PURINBILL_ENTRY = "billentry";
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";
    
    
    /**
     * 判断是否配置了协同数据通道
     * @return 
     * @throws Exception
     */
    @Override
    public boolean isCQConfig() throws Exception {
        // A null or empty channel id means no collaboration data channel is set up; only a
        // non-empty id gives true.
        String cosmicJointDataChannelId = MultiDataChannelHelper.getCosmicJointDataChannelId();
        return !(cosmicJointDataChannelId == null || cosmicJointDataChannelId.isEmpty());
    }

    /**
     * 判断环境是否配置eas连接器
     * @return 
     * @throws Exception
     */
    @Override
    public boolean isEASConfig() throws Exception {
        return ApiConfigUtil.hasEASConfig();
    }
    /**
     * 获取连接器接口
     * @return
     * @throws Exception
     */
    @Override
    public String getConnectErp() throws Exception {
    	// Reads "connecterp" from the parameter group under the fixed key. A null or blank value
    	// gives an empty string rather than null, so callers can compare the result without a null
    	// check.
    	Object obj = ParamUtil.getParamObj("eae607fb000143ac", "connecterp");
    	if (StringUtils.isNotBlank(obj)) {
            return String.valueOf(obj);
        }
    	return "";
    }

    @Override
    public Map<String, Object> unAuditAndDeletePurModuleList(Map<String, Object> param) throws Exception {
        // The parameter is logged as JSON before any checks, so even invalid calls leave a trace
        // in the log.
        log.info("@@@调用组件清单删除接口请求参数：{}", SerializationUtils.toJsonString(param));
        // The cast to List<String> is unchecked; element types are not verified here and pass
        // straight on to the helper.
        List<String> mftorderentryid = (List<String>) param.get("ids");
        String entityName = (String) param.get("entityName");
        Map<String, Object> result = new HashMap<>(8);
        String message = null;
        boolean success = true;
        // The check only sets the flags and does not return, so the pur_modulelist branch below
        // still runs even when ids is null or empty.
        if (entityName == null || mftorderentryid == null || mftorderentryid.size() == 0) {
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        }
        // Only pur_modulelist is processed, and its result map comes wholly from
        // PurModuleListHelper. Any other entity name with valid ids falls through and returns
        // success true with a null message and no work done.
        if ("pur_modulelist".equals(entityName)) {
            return PurModuleListHelper.unAuditAndDeletePurModuleList(mftorderentryid);
        }
        log.info("@@@调用" + entityName + "反审核删除接口结果-->" + message);
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    @Override
    public Map<String, Object> unAuditAndDeleteBill(Map<String, Object> param) throws Exception {
        log.info("反审核删除单据接口调用参数:" + param);
        // ids are raw objects passed on as primary keys to the unaudit and delete operations.
        List ids = (List) param.get("ids");
        String entityName = (String) param.get("entityName");
        Map<String, Object> result = new HashMap<>(8);
        String message = null;
        boolean success = true;
        // Missing entity name or empty ids returns the parameter error without running any
        // operation.
        if (entityName == null || ids == null || ids.size() == 0) {
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        } else {
            // One option object, with isStrict false and ishasright true, is shared by the unaudit
            // and the delete calls for every entity.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationResult deleteResult = null;
            OperationResult unAuditResult = null;
            // For pur_pay and pur_payapply each operation runs in its own new transaction via
            // TX.requiresNew, so the unaudit commits apart from the delete and from any caller
            // transaction. Other entities run in whatever transaction is current.
            if ("pur_pay".equals(entityName) || "pur_payapply".equals(entityName)) {
                try {
                    try (TXHandle h = TX.requiresNew()) {
                        // The try-with-resources closes the handle right after the operation,
                        // ending the new transaction before the delete starts.
                        unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, ids.toArray(), option);
                    }
                } catch (Exception e) {
                    log.error("@@@BillGenericService.unAuditAndDeleteBil反审核失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                    message = ResManager.loadKDString("操作“反审核”报错，请查询日志。", "BillGenericService_1", "scm-pur-mservice");
                    success = false;
                }
                // The delete runs whenever unaudit returned any result object. The unaudit
                // result's success flag is not read, while an exception in unaudit leaves the
                // result null and skips the delete.
                if (null != unAuditResult) {
                    try {
                        try (TXHandle h = TX.requiresNew()) {
                            deleteResult = OperationServiceHelper.executeOperate("delete", entityName, ids.toArray(), option);
                            // Only a failed delete result turns success false here; the message
                            // then carries the collected error and validation details.
                            if (!deleteResult.isSuccess()) {
                                success = false;
                                message = ResManager.loadKDString("更新采购协同采购订单的确认状态成功：%1$s", "BillGenericService_4", "scm-pur-mservice", new Object[]{ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo())});
                            }
                        }
                    } catch (Exception e) {
                        log.error("@@@BillGenericService.unAuditAndDeleteBill删除失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                        message = ResManager.loadKDString("操作“删除”报错，请查询日志。", "BillGenericService_2", "scm-pur-mservice");
                        success = false;
                    }
                }
            } else {
                try {
                    unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityName, ids.toArray(), option);
                } catch (Exception e) {
                    log.error("@@@BillGenericService.unAuditAndDeleteBil反审核失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                    message = ResManager.loadKDString("操作“反审核”报错，请查询日志。", "BillGenericService_1", "scm-pur-mservice");
                    success = false;
                }
                if (null != unAuditResult) {
                    try {
                        // Same unaudit-then-delete order as the branch above, but without separate
                        // transactions.
                        deleteResult = OperationServiceHelper.executeOperate("delete", entityName, ids.toArray(), option);
                        if (!deleteResult.isSuccess()) {
                            success = false;
                            // The failure reason is filled from all error and validation infos of
                            // the delete result.
                            message = ResManager.loadKDString("“反审核删除单据接口”执行失败，失败原因：%1$s。","BillGenericService_3", "scm-pur-mservice",
                                        new Object[]{ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo())});
                        }
                    } catch (Exception e) {
                        log.error("@@@BillGenericService.unAuditAndDeleteBill删除失败，实体" + entityName + ExceptionUtil.getStackTrace(e));
                        message = ResManager.loadKDString("操作“删除”报错，请查询日志。", "BillGenericService_2", "scm-pur-mservice");
                        success = false;
                    }
                }
            }

            // For pur_modulelist the ids the delete actually removed are returned under "ids", so
            // a caller can tell which requested bills are gone. Other entities get no "ids" entry.
            if ("pur_modulelist".equals(entityName) && null != deleteResult) {
                result.put("ids", deleteResult.getSuccessPkIds());
            }
        }

        // message stays null when both operations succeed.
        log.info("@@@调用" + entityName + "反审核删除接口结果-->" + message);
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    @Override
    public Map<String, Object> upPurOrderCfmstatus(Map<String, Object> map) throws Exception {
        log.info("新采购协同-采购订单的确认状态接口调用参数：" + map);
        Map<String, Object> resultMap = new HashMap<>();
        String message = null;
        boolean success = true;

        // Both "ids" and "status" must be present as keys; their values are not null-checked here.
        if (map == null || map.isEmpty() || !map.containsKey("ids") || !map.containsKey("status")) {
            log.info("参数不合法");
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        } else {
            log.info("更新采购协同-采购订单的确认状态接口参数  --> " + map);
            // Without the collaboration SCM configuration nothing is changed, yet the method still
            // returns success true with a null message.
            if (ApiConfigUtil.hasCQScmConfig()) {
                // ids are cast unchecked to List<Long> and given to getAvailableOrderS along with
                // the field name "cfmstatus".
                List<Long> orderPks = (List<Long>) (map.get("ids"));
                // A null array from getAvailableOrderS means no order qualified, which is reported
                // as a failure with the no-data message.
                DynamicObject[] availableOrderS = PurOrderBillActiveToPurOrderOpUtil.getAvailableOrderS(orderPks, "cfmstatus");
                if (availableOrderS != null) {
                    // The same status string is set on every available order, and all of them are
                    // saved in one call.
                    String status = (String) map.get("status");
                    for (DynamicObject bill : availableOrderS) {
                        bill.set("cfmstatus", status);
                    }
                    Object[] save = SRMStoreDataTraceHelper.saveStoreData(availableOrderS);
                    log.info("更新采购协同-采购订单的确认状态成功。数据如下" + Arrays.toString(save));
                    success = true;
                    message = ResManager.loadKDString("“协同订单”的“确认状态”更新成功。", "BillGenericService_21", "scm-pur-mservice");
                }else {
                    log.info("无可用数据处理，更新状态失败");
                    success = false;
                    message = ResManager.loadKDString("无可用的数据处理，状态更新失败。", "BillGenericService_5", "scm-pur-mservice");
                }
            }
        }
        resultMap.put("success", success);
        resultMap.put("message", message);
        return resultMap;
    }

    @Override
    public Map<String, Object> purOrderBillActiveToPurOrderOp(Map<String, Object> map) throws Exception {
        log.info("协同订单变更单生效后更新协同订单的值接口调用参数：" + map);
        Map<String, Object> resultMap = new HashMap<>();
        String message = null;
        boolean success = false;
        // The map's keys are order ids cast to Long and its values are bill data objects; a null
        // map or missing configuration gives the parameter error.
        if (ApiConfigUtil.hasCQScmConfig() && null != map) {
            Set entries = map.entrySet();
            Iterator iterator = entries.iterator();
            DynamicObject changebill = null;
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Long id = (Long) entry.getKey();
                DynamicObject bill = (DynamicObject) entry.getValue();
                // Finds the pur_ordchange whose sourcebillid equals the value object's primary
                // key, before that object is reloaded. queryOne gives one row or null.
                changebill = QueryServiceHelper.queryOne("pur_ordchange", "id,sourcebillid",
                        new QFilter[]{new QFilter("sourcebillid", "in", bill.getPkValue().toString())});
                // The value object is reloaded by its own pk and entity type, so updatepurorder
                // reads the stored bill rather than whatever fields the caller filled in.
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
                List<Long> pkS = new ArrayList<>(1);
                pkS.add(id);
                // The key id picks the collaboration order. A null result skips both the value
                // copy and the log-status update, but the change bill below is still activated.
                DynamicObject[] srcBill = PurOrderBillActiveToPurOrderOpUtil.getAvailableOrderS(pkS, null);
                if (srcBill != null) {
                    PurOrderBillActiveToPurOrderOpUtil.updatepurorder(bill, srcBill[0]);
                    PurOrderBillActiveToPurOrderOpUtil.updateOrderLogstatus(srcBill[0]);
                }
                // Activation runs per map entry with the same permission and strict options used
                // elsewhere. Its result is not checked, so success is true whenever the loop ends
                // without an exception.
                if (changebill != null) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("isStrict", String.valueOf(false));
                    OperationServiceHelper.executeOperate("active", "pur_ordchange", new Object[]{changebill.get("id")}, option);
                }
            }
            success = true;
            message = ResManager.loadKDString("更新完成", "BillGenericService_6", "scm-pur-mservice");
        } else {
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        }
        resultMap.put("success", success);
        resultMap.put("message", message);
        return resultMap;
    }
    
    /**
     * 付款申请单下推付款申请查询
     * @param map
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Object> pushBillToPurPayApply(Map<String, Object> map) throws Exception {
        log.info("付款申请单下推付款申请查询接口调用参数：" + map);
        Map<String, Object> resultMap = new HashMap<>();
        PushArgs pushArgs = new PushArgs();
        // id is the source ap_payapply header id and entryids holds the ids of its selected entry
        // rows.
        Object id = map.get("id");
        List entryids = (List) map.get("entryids");
        String srcEntityKey = "ap_payapply";// 源单实体
        String targetEntityKey = "pur_payapply";// 目标单实体
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(targetEntityKey);
        // The conversion rule is fixed by id, so the mapping from ap_payapply to pur_payapply
        // comes from that rule alone.
        pushArgs.setRuleId("850607165197528064"); //付款申请下推付款申请查询转化规则
        pushArgs.setBuildConvReport(false);  // 不输出下推的报告
        // Each selected row pairs the same header id with one entry id under the "entry" key, so
        // only those entries are pushed.
        List<ListSelectedRow> selectedRowList = new ArrayList<>(entryids.size());
        for (Object entryid : entryids) {
            ListSelectedRow row = new ListSelectedRow(id);
            row.setEntryEntityKey("entry");
            row.setEntryPrimaryKeyValue(entryid);
            selectedRowList.add(row);
        }
        pushArgs.setSelectedRows(selectedRowList);
        ConvertOperationResult result = null;
        try {
            result = ConvertServiceHelper.push(pushArgs); // 下推上游单据
            if (result.isSuccess()) {// 校验单据下推是否成功
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
                // Loading the targets through a provider that calls loadRefence fills referenced
                // base data on the new bills before they are saved.
                List<DynamicObject> targetData = result.loadTargetDataObjects(new IRefrencedataProvider() {
                    @Override
                    public void fillReferenceData(Object[] objects, IDataEntityType iDataEntityType) {
                        BusinessDataServiceHelper.loadRefence(objects, iDataEntityType);
                    }
                }, mainType); // 目标单数据获取
                // 对单号进行处理
                handleTargetdata(targetData);
                // Save, submit and audit share these options: ishasright true and isStrict false.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                // 进行保存
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", targetEntityKey, targetData.toArray(new DynamicObject[0]), option);
                // The chain stops at the first failing step. Each later step gets only the pks
                // that succeeded before it, so bills can stay saved or submitted when a later step
                // fails.
                if(!saveResult.isSuccess()) {
                    log.info("@@目标单据保存报错：" + saveResult.getMessage());
                    resultMap.put("message", ResManager.loadKDString("目标单据保存报错", "BillGenericService_7", "scm-pur-mservice"));
                    resultMap.put("success", Boolean.FALSE);
                    return resultMap;
                }
                // Submit uses the save result's success pks, not the loaded objects, so bills that
                // failed to save are left out.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetEntityKey, saveResult.getSuccessPkIds().toArray(), option);
                if(!submitResult.isSuccess()) {
                    log.info("@@目标单据提交报错：" + submitResult.getMessage());
                    resultMap.put("message", submitResult.getMessage());
                    resultMap.put("success", Boolean.FALSE);
                    return resultMap;
                }
                // Audit likewise takes only the pks that submitted successfully.
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", targetEntityKey, submitResult.getSuccessPkIds().toArray(), option);
                if(!auditResult.isSuccess()) {
                    log.info("@@目标单据审核报错：" + auditResult.getMessage());
                    resultMap.put("message", auditResult.getMessage());
                    resultMap.put("success", Boolean.FALSE);
                    return resultMap;
                }
                log.info("付款申请查询下推成功");
                resultMap.put("message", ResManager.loadKDString("付款申请查询下推成功", "BillGenericService_8", "scm-pur-mservice"));
                resultMap.put("success", Boolean.TRUE);
            } else {
                // A push that returns without success is reported with the push message and
                // success false, not thrown.
                log.info("@@@下推发生了异常，异常原因：" + result.getMessage());
                resultMap.put("message", result.getMessage());
                resultMap.put("success", Boolean.FALSE);
            }
            return resultMap;
        } catch (Exception e) {
            String message = "";
            if(result != null) {
                message = result.getMessage();
            }
            log.error("付款申请单下推付款申请查询失败原因：" + ExceptionUtil.getStackTrace(e));
            throw new KDException(new ErrorCode("push error",
                    ResManager.loadKDString("下推发生了错误", "BillGenericService_9", "scm-pur-mservice")),
                    new Object[]{e.getMessage()});
        }
    }

    /**
     * 对下推的目标单进行处理
     * @param targetData
     */
    public void handleTargetdata(List<DynamicObject> targetData){
        // Numbers are rewritten only when the push made more than one target bill; a single bill
        // keeps the number the conversion gave it.
        if(targetData.size() > 1){
            DynamicObject bill = targetData.get(0);
            String billno = bill.getString("billno");
            // If the first bill has no number, one is read from the pur_payapply coding rule,
            // using that bill and the root org id.
            if(billno.isEmpty()){
                billno = CodeRuleServiceHelper.readNumber("pur_payapply", bill,  String.valueOf(OrgUnitServiceHelper.getRootOrgId()));
            }
            // If still no number is available the bills are left unchanged.
            if(!billno.isEmpty()){
                // Every bill, the first included, gets the shared base number, an underscore and a
                // 1-based index. For example base PA001 with three bills gives PA001_1, PA001_2
                // and PA001_3.
                int suffixno = 1;
                for(DynamicObject dynamicObject : targetData){
                    dynamicObject.set("billno", billno + "_" + suffixno);
                    suffixno++;
                }
            }
        }
    }
    
    /**
     * Delegates to isFromEc, so true means the order's platform differs from the self-operated
     * platform value.
     */
    public Boolean isEcPlatform(long malOrderId) throws Exception {
    	return isFromEc(malOrderId);
    }

    @Override
    public Map<Long, Boolean> getOrderSource(List<Long> malOrderIds) throws Exception {
        Map<Long, Boolean> result = new HashMap<>(8);
        // A null or empty id list gives an empty map without querying.
        if (null != malOrderIds && malOrderIds.size() > 0) {
            log.info("判断是否来自电商平台的订单接口调用参数：" + malOrderIds);
            DynamicObjectCollection col = QueryServiceHelper.query("mal_order",
                    "id,platform", new QFilter[] {new QFilter("id", "in", malOrderIds)});
            // This test is narrower than isFromEc: an order maps to true only when its platform
            // equals the value of the product-source enum constant used here. Ids with no
            // mal_order row are left out of the map rather than set to false.
            col.forEach(dyo -> result.put(dyo.getLong("id"), ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals((dyo.getString("platform")))));
            return result;
        }
        return result;
    }

    /**
     * 调用sou服务更新状态
     *
     * @param map
     * @return
     */
    @Override
    public Map<String, Object> updateSouStatus(Map<String, Object> map) {
        // Forwards the map unchanged to updateSouStatus of the sou app's service, looked up by
        // name. The result is cast without checks and exceptions propagate to the caller.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm",
                "sou",
                "ISouShelfERPOrderUpdateSyncService",
                "updateSouStatus",
                new Object[]{map});
    }

    public Boolean isFromEc(long malOrderId) {
        log.info("判断是否来自电商平台的订单接口调用参数：" + malOrderId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_order", "platform", new QFilter[] {new QFilter("id", "=", malOrderId)});
        // An order id with no mal_order row counts as not coming from an e-commerce platform.
        if (dynamicObject == null) {
            return false;
        }
        // Any platform value other than the self-operated one, including null, gives true.
        return !StringUtils.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal(), dynamicObject.getString("platform"));

    }

    /**
     * 更新采购退货申请的确认状态
     * @param map
     * @return
     * @throws Exception
     */
    @Override
    public Boolean updateReturnReqCfmStatus(Map<String, Object> map) throws Exception {
        log.info("更新售后申请单确认状态参数" + map);
        // FALSE is returned only for a missing map or missing ids. When no mal_returnreq bill
        // matches, TRUE is still returned.
        if (map == null || map.size() < 1) {
            log.info("接口参数为空");
            return Boolean.FALSE;
        }
        List ids = (List) map.get("ids");
        if (ids == null || ids.size() < 1) {
            log.info("售后申请单ids为空");
            return Boolean.FALSE;

        }
        QFilter[] q = {new QFilter("id","in", ids)};
        // Only id and cfmstatus are loaded, which is enough for the status write below.
        DynamicObject[] loads = BusinessDataServiceHelper.load("mal_returnreq", "id,cfmstatus", q);
        if(loads == null || loads.length < 1){
            log.info("售后申请单中查询不到单据  --> " + ids);
            return Boolean.TRUE;
        }else {
            // status is applied as given, so a missing "status" key writes null into every loaded
            // bill.
            String status = (String) map.get("status");
            List<DynamicObject> returnReqDyns= new ArrayList<>(loads.length);
            for(DynamicObject returnReqDyn : loads){
                returnReqDyn.set("cfmstatus", status);
                returnReqDyns.add(returnReqDyn);
            }
            Object[] save = SRMStoreDataTraceHelper.saveStoreData(returnReqDyns.toArray(new DynamicObject[] {}));
            log.info("更新采购退货申请的确认状态结果 --> " + Arrays.toString(save));
            return Boolean.TRUE;
        }
    }

    /**
     * 新采购协同-解除付款勾选状态接口
     *
     * @param map
     * @throws Exception
     */
    @Override
    public void updatePurInvoiceEntry(Map<String, Object> map) throws Exception {
        log.info("BillGenericService#updatePurInvoiceEntry#begin,map={}", SerializationUtils.toJsonString(map));
        if (map == null || map.isEmpty()) {
			log.warn("接口调用异常，参数不合法，不是一个有效的(Map<String, Object>");
			// An empty or null map is a hard error thrown as a KDException with an empty error
			// code, not a result map.
			throw new KDException(new ErrorCode("", ""));
		}
        // Each source entity's value maps a source bill id to that bill's entry ids. Every
        // non-empty one is traced to its downstream rows below.
        Map<Long, List<Long>> imInstockList = (Map<Long, List<Long>>) map.get(IM_PURINBILL);
        Map<Long, List<Long>> imPurreceiveList = (Map<Long, List<Long>>) map.get(IM_PURRECEIVEBILL);
        Map<Long, List<Long>> pmPurAcceptBillList = (Map<Long, List<Long>>) map.get(PM_PURACCEPTBILL);
        Map<Long, List<Long>> imMdcOmcmplinbillBillList = (Map<Long, List<Long>>) map.get("im_mdc_omcmplinbill");
        
        Map<Long, List<Long>> sfcProcessSettleBillList = (Map<Long, List<Long>>) map.get("sfc_processsettlebill");
        
        // When apbillnos is given, only invoice rows whose current payment bill number is in that
        // list are released. Without it every matching row is released.
        Object apbillnos = map.get("apbillnos");
        List<String> apbillnoList = null;
        if (apbillnos != null) {
            apbillnoList = (List<String>) apbillnos;
        }
        
        // Downstream entry ids from all five source entities gather in this one set before
        // invoices are loaded.
        Set<Long> purinvoiceSrcEntryIdSet = new HashSet<>();
        
        if (imInstockList != null && !imInstockList.isEmpty()) {
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, IM_PURINBILL, imInstockList));
        }
        if (imPurreceiveList != null && !imPurreceiveList.isEmpty()) {
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, IM_PURRECEIVEBILL, imPurreceiveList));
        }
        if (pmPurAcceptBillList != null && !pmPurAcceptBillList.isEmpty()) {
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, PM_PURACCEPTBILL, pmPurAcceptBillList));
        }
        if (imMdcOmcmplinbillBillList !=null && !imMdcOmcmplinbillBillList.isEmpty()) {
            purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, "im_mdc_omcmplinbill", imMdcOmcmplinbillBillList));
        }
        
        if (sfcProcessSettleBillList != null && !sfcProcessSettleBillList.isEmpty()) {
        	purinvoiceSrcEntryIdSet.addAll(getPurEntryIdSet(purinvoiceSrcEntryIdSet, "sfc_processsettlebill", sfcProcessSettleBillList));
        }
        
        log.info("BillGenericService#updatePurInvoiceEntry#purinvoiceSrcEntryIdSet:" + purinvoiceSrcEntryIdSet);
        if (!purinvoiceSrcEntryIdSet.isEmpty()) {
			// Ids become strings because srcentryid1 is compared as a string in both the filter
			// and the row check. The capacity size/0.75 keeps the set from rehashing.
			Set<String> purinvoiceEntryidSet = new HashSet<>((int)(purinvoiceSrcEntryIdSet.size()/0.75));
			for (Long entryId : purinvoiceSrcEntryIdSet) {
				purinvoiceEntryidSet.add(entryId.toString());
			}
			try {
			    // Load, row changes and save run in a new transaction of their own. A failure
			    // there is only logged as a warning, so the caller never sees it.
			    try (TXHandle h = TX.requiresNew()) {
			        QFilter filter = new QFilter("entryentity1.srcentryid1","in",purinvoiceEntryidSet);
			        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice",
			                "id,entryentity1.srcentryid1,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno",
			                new QFilter[] {filter});
			        for (DynamicObject bill : invoices) {
			            DynamicObjectCollection entryDyoCol = bill.getDynamicObjectCollection("entryentity1");
			            for (DynamicObject entryRow : entryDyoCol) {
			               // srcentryid1 is the downstream entry id traced above; it is checked
			               // after the payment-bill filter.
			               String srcentryid1 = entryRow.getString("srcentryid1");
			               if (apbillnoList != null) {
			                  String entrypaybillno = entryRow.getString("entrypaybillno");
			                  if (!apbillnoList.contains(entrypaybillno)) {
			                      continue;
			                  }
			               }
			               if (purinvoiceEntryidSet.contains(srcentryid1)) {
			                    // Sets the row's payment flag to "2" and clears the payment bill
			                    // number and payment type.
			                    entryRow.set("isentrypay", "2");
			                    entryRow.set("entrypaybillno", "");
				                entryRow.set("entrypaytype", "");
			               }
			            }
			        }
			        // Every loaded invoice is saved, including ones where no row changed.
			        SRMStoreDataTraceHelper.saveStoreData(invoices);
			    }
			} catch (Exception e) {
			    log.warn("@@@kd.scm.pur.service.BillGenericService#updatePurInvoiceEntry处理单据异常，异常原因" + ExceptionUtil.getStackTrace(e));
			}
		}
    }
    
    /**
     * 获取下游单据的分录 id
     * @param purinvoiceSrcEntryIdSet
     * @param entityname
     * @param listMap
     * @return
     */
    private Set<Long> getPurEntryIdSet(Set<Long> purinvoiceSrcEntryIdSet, String entityname,  Map<Long, List<Long>> listMap) {
        
        // Entry ids from all given source bills are merged into one list, while the header ids go
        // to the tracker as the map's key set.
        List<Long> listEntryIds = new ArrayList<>(1024);
        for (Map.Entry<Long, List<Long>> entry : listMap.entrySet()) {
            listEntryIds.addAll(entry.getValue());
        }
        
        String entryKey = IM_PURINBILL_ENTRY;
        if ("sfc_processsettlebill".equals(entityname)) {
        	entryKey = "entryentity";
        }
        // The BOTP tracker returns downstream rows linked to these sources. Each BFRow carries its
        // source id through getSId and its own id through getId.
        List<BFRow> bfRowList = BFTrackerServiceHelper.loadTargetRowIds(entityname, entryKey, 
                listMap.keySet().toArray(new Long[0]), listEntryIds.toArray(new Long[0]), OperateOption.create());
        for (BFRow bfRow : bfRowList) {
            Long entryId = bfRow.getSId().getEntryId();
            // Only rows whose source entry is one of the requested entries are kept, and the
            // downstream entry id is what invoices store as srcentryid1.
            if (listEntryIds.contains(entryId)) {
                purinvoiceSrcEntryIdSet.add(bfRow.getId().getEntryId());
            }
        }
        // The set passed in is filled and returned as the same object.
        return purinvoiceSrcEntryIdSet;
    }
    
    @Deprecated
    @Override
    public void updatePurInvoice(Map<String, Object> map) throws Exception {
        // Here the values are plain lists of source bill ids rather than id-to-entries maps.
        // Matching is by downstream bill id (srcbillid1), so every row of an invoice drawn from
        // one of those bills is released.
        List<Long> imInstockList = (List<Long>) map.get(IM_PURINBILL);

        List<Long> imPurreceiveList = (List<Long>) map.get(IM_PURRECEIVEBILL);
        Set<Long> purinvoiceSrcIdSet = new HashSet<>();
        // Stock-in bills trace to pur_instock and pur_return, and receive bills to pur_receipt and
        // pur_receipt_return. Ids of all four kinds go into one set.
        purinvoiceSrcIdSet = getPurBillidSet(purinvoiceSrcIdSet, IM_PURINBILL, imInstockList, "pur_instock", "pur_return");
        purinvoiceSrcIdSet = getPurBillidSet(purinvoiceSrcIdSet, IM_PURRECEIVEBILL, imPurreceiveList, "pur_receipt", "pur_receipt_return");
        //采购发票同步状态
        Set<String> purinvoiceentryidSet = new HashSet<>((int) (purinvoiceSrcIdSet.size() / 0.75));
        for (Object id : purinvoiceSrcIdSet) {
            purinvoiceentryidSet.add(id.toString());
        }
        try {
            try (TXHandle h = TX.requiresNew()) {
                // An empty set skips the load and save entirely.
                if (purinvoiceSrcIdSet.size() > 0) {
                    QFilter filter = new QFilter("entryentity1.srcbillid1", "in", purinvoiceentryidSet);
                    DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice",
                            "id,entryentity1.srcbillid1,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno",
                            new QFilter[] {filter});
                    if (null != invoices && invoices.length > 0) {
                        for (DynamicObject dyo : invoices) {
                            DynamicObjectCollection entryDyoCol = dyo.getDynamicObjectCollection("entryentity1");
                            entryDyoCol.forEach(entryDyo -> {
                                // The invoice row's source bill id is matched as a string against
                                // the traced bill ids.
                                if (purinvoiceentryidSet.contains(entryDyo.getString("srcbillid1"))) {
                                    entryDyo.set("isentrypay", "2");
                                    entryDyo.set("entrypaybillno", "");
                                    entryDyo.set("entrypaytype", "");
                                }
                            });
                        }
                    }
                    // Changes are saved in the same new transaction; a failure is only logged as
                    // an error.
                    SRMStoreDataTraceHelper.saveStoreData(invoices);
                }
            }
        } catch (Exception e) {
            log.error("@@@kd.scm.pur.service.BillGenericService处理单据异常，异常原因" + ExceptionUtil.getStackTrace(e));
        }
    }
    @Deprecated
    private Set<Long> getPurBillidSet(Set<Long> purinvoiceSrcIdSet, String entityname, List<Long> imList, String billName, String returnBillName) {
        // A null or empty list returns the set unchanged. Otherwise findTargetBills groups
        // downstream bill ids by entity key, and only the two named entities are added.
        if (imList != null && imList.size() != 0) {
            if (imList != null && imList.size() > 0) {
                Map<String, HashSet<Long>> billmap = BFTrackerServiceHelper.findTargetBills(entityname, imList.toArray(new Long[0]));
                HashSet<Long> set = billmap.get(billName);
                if (set != null) {
                    purinvoiceSrcIdSet.addAll(set);
                }
                HashSet<Long> returnset = billmap.get(returnBillName);
                if (returnset != null) {
                    purinvoiceSrcIdSet.addAll(returnset);
                }
            }
            return purinvoiceSrcIdSet;
        }
        return purinvoiceSrcIdSet;
    }

    /**
     * 采购订单下游单据ID List
     *
     * @param poEntryIdList
     * @return
     */
    @Override
    public List<Long> getLongList(Object poEntryIdList) {
        // A List is read directly, a Set is copied into a list, and any other value, null
        // included, gives an empty result.
        List<Object> srcList = null;
        if (poEntryIdList instanceof List) {
            srcList = (List<Object>) poEntryIdList;
        } else if (poEntryIdList instanceof Set) {
            srcList = new ArrayList<>((Set<Object>) poEntryIdList);
        } else {
            srcList = new ArrayList<>(1024);
        }
        List<Long> list = new ArrayList<>(srcList.size());
        // Each element is parsed through String.valueOf, so 123L, "123" and Integer 123 all give
        // 123L. A non-numeric element throws NumberFormatException.
        for (Object poentryid : srcList) {
            list.add(Long.parseLong(String.valueOf(poentryid)));
        }
        return list;
    }

    @Override
    public Map<String, Object> updatePurCloseStatus(Map<String, Object> paramMap) throws Exception {
        log.info("供应链关闭信息同步参数：" + paramMap);
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", Boolean.FALSE);
        // A null or empty map returns the empty-parameter message with success false.
        if (null == paramMap || 0 == paramMap.size()) {
            resultMap.put("message", ResManager.loadKDString("传入参数为空。", "BillGenericService_16", "scm-pur-mservice"));
            return resultMap;
        }
        // paramMap keys are order bill ids as held in materialentry.pobillid. Each value is a map
        // with closeStatus, alertDate, closer and one status per poentryid.
        QFilter orderQFilter = new QFilter("materialentry.pobillid", "in", paramMap.keySet());
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                 "billstatus, closer, closereason, closedate, materialentry.pobillid, materialentry.poentryid, materialentry.entrystatus, materialentry.rowcloser, materialentry.rowclosereason, materialentry.rowclosedate",
                 new QFilter[] {orderQFilter});
        if (null == orders || 0 == orders.length) {
            resultMap.put("message", ResManager.loadKDString("根据传入参数没有查询到“协同订单”数据。", "BillGenericService_14", "scm-pur-mservice"));
            return resultMap;
        }
        Object mapObj;
        for (DynamicObject order : orders) {
            DynamicObjectCollection tempMaterialentry = order.getDynamicObjectCollection("materialentry");
            if (null == tempMaterialentry || tempMaterialentry.size() == 0) {
                continue;
            }
            // The order's key comes from its first entry's pobillid and is looked up as a string,
            // so only string keys in paramMap can match here.
            String orderId = tempMaterialentry.get(0).getString("pobillid");
            mapObj = paramMap.get(orderId);
            Map<String, Object> imOrder = null;
            if (null == mapObj) {
                continue;
            }
            if (mapObj instanceof Map) {
                imOrder = (Map<String, Object>) mapObj;
            }
            if (null == imOrder || 0 == imOrder.size()) {
                continue;
            }
            Object closeStatusObj = imOrder.get("closeStatus");
            Object alertDateObj = imOrder.get("alertDate");
            Object closerObj = imOrder.get("closer");
            Date alertDate = null;
            // The closer defaults to 0 when absent. alertDate must follow yyyy-MM-dd HH:mm:ss, and
            // stays null when missing.
            Long closerId = 0L;
            if (null != closerObj) {
                closerId = Long.parseLong(closerObj.toString());
            }
            if (null != alertDateObj) {
                alertDate = DateUtil.string2date(alertDateObj.toString(), "yyyy-MM-dd HH:mm:ss");
            }
            String closeStatus = "";
            if (null != closeStatusObj) {
                closeStatus = closeStatusObj.toString();
                // "0" closes the header (billstatus D) with the closer and date. "1" reopens it
                // (billstatus C) and clears both. Any other value leaves the header alone but
                // still runs the row loop.
                if ("0".equals(closeStatus)) {
                    order.set("billstatus", "D");
                    order.set("closer_id", closerId);
                    order.set("closedate", alertDate);
                } else if ("1".equals(closeStatus)) {
                    order.set("billstatus", "C");
                    order.set("closer_id", 0L);
                    order.set("closedate", null);
                }
                // Rows are handled only when closeStatus is present. Each row's status is read
                // from imOrder under that row's poentryid, and blank values are skipped.
                DynamicObjectCollection materialentry = order.getDynamicObjectCollection("materialentry");
                if (null != materialentry) {
                    for (DynamicObject entry : materialentry) {
                        String poentryid = entry.getString("poentryid");
                        Object entryCloseStatusObj = imOrder.get(poentryid);
                        if (StringUtils.isBlank(entryCloseStatusObj)) {
                            continue;
                        }
                        String entryCloseStatus = entryCloseStatusObj.toString();
                        // Row "0" sets entrystatus B with the closer and date, and row "1" sets A
                        // and clears them. On reopen the row closer becomes null while the header
                        // closer becomes 0L.
                        if ("0".equals(entryCloseStatus)) {
                            entry.set("entrystatus", "B");
                            entry.set("rowcloser_id", closerId);
                            entry.set("rowclosedate", alertDate);
                        } else if ("1".equals(entryCloseStatus)) {
                            entry.set("entrystatus", "A");
                            entry.set("rowcloser_id", null);
                            entry.set("rowclosedate", null);
                        }
                    }
                }
            }
        }
        //保存数据
        try {
            // All loaded orders are saved in one call, including ones skipped above. A save
            // failure returns its message with success false.
            SRMStoreDataTraceHelper.saveStoreData(orders);
        } catch (Exception e) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
            log.error("供应链关闭信息同步异常，异常原因：" + ExceptionUtil.getStackTrace(e));
            return resultMap;
        }
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", ResManager.loadKDString("“供应链关闭信息”同步成功。", "BillGenericService_15", "scm-pur-mservice"));
        return resultMap;
    }

    @Override
    public Map<String, Object> updatePurWriteOffStatus(Map<String, Object> paramMap) throws Exception {
        log.info("供应链同步协同冲销信息参数：" + paramMap);
        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("success", Boolean.FALSE);
        if (null == paramMap || 0 == paramMap.size()) {
            resultMap.put("message", ResManager.loadKDString("传入参数为空。", "BillGenericService_16", "scm-pur-mservice"));
            return resultMap;
        }
        // Both "type" and "dataMap" keys are required before the type value is read.
        if (!paramMap.containsKey("type") || !paramMap.containsKey("dataMap")) {
            resultMap.put("message", ResManager.loadKDString("传入参数的结构不符合接口要求。", "BillGenericService_17", "scm-pur-mservice"));
            return resultMap;
        }
        Object typeObj = paramMap.get("type");
        String type = "";
        if (null != typeObj) {
            type = typeObj.toString();
        }
        // Only "0" and "1" pass. The write-back below treats "1" as write-off and "0" as its
        // reversal; anything else is rejected before data is touched.
        if (!"0".equals(type) && !"1".equals(type)) {
            resultMap.put("message", ResManager.loadKDString("传入参数的“冲销类型”不在“协同应用”限定的范围内。", "BillGenericService_18", "scm-pur-mservice"));
            return resultMap;
        }
        // dataMap maps an entity key to a Set of source bill ids. The cast to Set happens per
        // entry inside the transaction, so another collection type fails there and rolls back all
        // work.
        Map<String, Object> dataMap = (Map<String, Object>) paramMap.get("dataMap");
        if (null == dataMap || dataMap.size() == 0) {
            resultMap.put("message", ResManager.loadKDString("传入的待处理单据集合为空。", "BillGenericService_19", "scm-pur-mservice"));
            return resultMap;
        }
        // 根据数据处理各种情况
        try {
            // Every entity and the follow-up check and invoice updates share one transaction,
            // which is rolled back when any of them fails.
            try (TXHandle h = TX.required()) {
                try {
                    // Ids of every bill updated across all entities are gathered. pur_check and
                    // pur_invoice are then flagged on rows whose source bill id is one of them.
                    Set<String> purInOrRevIdSet = new HashSet<>(1024);
                    for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                        Set<String> tempSet = updateWriteOffBillByImId(entry.getKey(), (Set<String>) entry.getValue(), type);
                        if (null != tempSet && tempSet.size() > 0) {
                            purInOrRevIdSet.addAll(tempSet);
                        }
                    }
                    if (purInOrRevIdSet.size() > 0) {
                        // pur_check is flagged before pur_invoice, and neither of their returned
                        // sets is used further.
                        updateWriteOffBillByImId("pur_check", purInOrRevIdSet, type);
                        updateWriteOffBillByImId("pur_invoice", purInOrRevIdSet, type);
                    }
                } catch (Exception e) {
                    // Marking rollback before rethrowing makes the shared transaction undo every
                    // entity already saved in this call.
                    h.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            log.error("@@@kd.scm.pur.service.BillGenericService处理单据异常，异常原因" + ExceptionUtil.getStackTrace(e));
            // success stays false and the exception message is returned.
            resultMap.put("message", e.getMessage());
            return resultMap;
        }
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", ResManager.loadKDString("供应链成功同步“冲销信息”到协同。", "BillGenericService_20", "scm-pur-mservice"));
        return resultMap;
    }
    /**
     * Returns the ids of bills whose flag was set, or an empty set when an input is blank or
     * nothing matches.
     */
    private Set<String> updateWriteOffBillByImId(String entityKey, Set list, String type) {
        Set<String> retSet = new HashSet<>(1024);
        if (StringUtils.isEmpty(entityKey) || null == list || list.size() == 0 || StringUtils.isEmpty(type)) {
            return retSet;
        }
        // By default bills match on materialentry.srcbillid and the header writeoffflag is set.
        // pur_invoice matches on entryentity1.srcbillid1, and pur_check keeps the default filter,
        // but both set the flag per row instead.
        String filterNameStr = "materialentry.srcbillid";
        String selectStr = "id,writeoffflag";
        if ("pur_invoice".equals(entityKey)) {
            filterNameStr = "entryentity1.srcbillid1";
            selectStr = "id,entryentity1.srcbillid1,entryentity1.writeoffflag";
        }
        if ("pur_check".equals(entityKey)) {
            selectStr = "id,materialentry.srcbillid,materialentry.writeoffflag";
        }
        // Source ids are compared as strings in the filter, and null elements are dropped.
        Set<String> setList = new HashSet<>(list.size());
        for (Object temp : list) {
            if (null != temp) {
                setList.add(String.valueOf(temp));
            }
        }
        QFilter filter = new QFilter(filterNameStr, "in", setList);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityKey, selectStr, new QFilter[] {filter});
        if (null == bills || 0 == bills.length) {
            return retSet;
        }
        for (DynamicObject tempBill : bills) {
            //记录单据ID
            retSet.add(tempBill.getString("id"));
            if ("pur_invoice".equals(entityKey) || "pur_check".equals(entityKey)) {
                String entryKeyStr = "materialentry";
                String srcBillIdStr = "srcbillid";
                if ("pur_invoice".equals(entityKey)) {
                    entryKeyStr = "entryentity1";
                    srcBillIdStr = "srcbillid1";
                }
                DynamicObjectCollection materialentry = tempBill.getDynamicObjectCollection(entryKeyStr);
                for (DynamicObject entry : materialentry) {
                    String srcBillId = entry.getString(srcBillIdStr);
                    // The row check uses the raw set passed in, so rows change only when that set
                    // holds strings. updatePurWriteOffStatus passes a string set for pur_check and
                    // pur_invoice.
                    if (list.contains(srcBillId)) {
                        entry.set("writeoffflag", type);
                    }
                }
            } else {
                // Other entities take the flag on the header, which applies to every row at once.
                tempBill.set("writeoffflag", type);
            }
        }
        // Flags are saved before any quantity or amount write-back starts.
        SRMStoreDataTraceHelper.saveStoreData(bills);
        // pur_moduledelivery bills are flagged but skip write-back, and return an empty set so
        // they add nothing to the pur_check and pur_invoice pass.
        if ("pur_moduledelivery".equals(entityKey)) {
            return new HashSet<>(1);
        }
        // 反写金额数量
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(entityKey).getDynamicObjectType();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(retSet.toArray(), dynamicObjectType);
        if (0 == dynamicObjects.length){
            return retSet;
        }
        // The last write-off direction is cached under each bill's billno, and each bill's own
        // flag decides whether it takes part in the write-back. It keeps a repeated call with the
        // same type from writing quantities and amounts back twice.
        List<DynamicObject> writeBackBills = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject bill : dynamicObjects) {
            // The cached value is the direction last applied to a bill with this number, or null
            // if none was recorded.
            String writeoffFlag = appCache.get(bill.getString("billno"), String.class);
            switch (type) {
                case "1":
                    // 不重复反写
                    if (!"writeoff".equals(writeoffFlag))
                        writeBackBills.add(bill);
                    appCache.put(bill.getString("billno"), "writeoff");
                    break;
                case "0":
                    // A reversal is written back only after a cached write-off. With no cached
                    // flag it records "backwriteoff" without writing back. For the type sequence
                    // 1,1,0,0 on one bill, the first and third calls write back and the second and
                    // fourth do not.
                    if (!"backwriteoff".equals(writeoffFlag) && writeoffFlag != null)
                        writeBackBills.add(bill);
                    appCache.put(bill.getString("billno"), "backwriteoff");
                    break;
                default:
                    break;
            }
        }
        // 进行数量金额反写
        // The bills are written back together. Type "1" (write-off) undoes the quantities as a
        // "delete" would and subtracts returned quantities. Type "0" (reversal) redoes them as an
        // "audit" would and adds them back.
        if (!writeBackBills.isEmpty()) {
            boolean reversal = "0".equals(type);
            // For a reversal both add flags are true; for a write-off both are false. writeBack
            // does nothing for pur_check and pur_invoice.
            writeBack(entityKey, writeBackBills.toArray(new DynamicObject[0]), reversal ? "audit" : "delete", reversal, reversal);
        }
        return retSet;
    }
    /**
     * 按单据类型反写数量金额
     *
     * @param entityKey 实体标识
     * @param dynamicObjects 单据数据包
     * @param receiptStatus 接收状态
     */
    private void writeBack(String entityKey, DynamicObject[] dynamicObjects, String receiptStatus, Boolean receiptReturnIsAdd, Boolean returnIsAdd) {
        // Receipts and stock-ins are written back by ScmcUtil under the given status string.
        if ("pur_receipt".equals(entityKey) || "pur_instock".equals(entityKey)) {
            ScmcUtil.writeBackData(dynamicObjects, receiptStatus);
        }
        if ("pur_receipt_return".equals(entityKey)) {
            // The receipt-return helper takes a List, so the array is converted here.
            List<DynamicObject> dyns = Arrays.stream(dynamicObjects).collect(Collectors.toList());
            PurReceiptReturnUtil.writeBackPoSumRecRetQty(dyns, receiptReturnIsAdd);
        }
        if ("pur_return".equals(entityKey)) {
            // Returns use their own helper with the add flag passed straight through.
            PurReturnUtil.writeBackPoSumReturnQty(dynamicObjects, returnIsAdd);
        }
    }
    @Override
    public void clearSaloutEntryAutoRecBillno(Set<String> paramSet) throws Exception {
        // A null or empty set is ignored without calling the helper.
        if (paramSet != null && !paramSet.isEmpty()) {
            PurReceiptDeleteHelper.cleanAutoReceiveBillNo(paramSet);
        }
    }
    
    @Override
    public void clearSaloutEntryAutoAcceptBillNo(Set<String> paramSet) throws Exception {
        // Same guard as above before clearing the auto-accept bill numbers.
        if (paramSet != null && !paramSet.isEmpty()) {
            PurReceiptDeleteHelper.cleanAutoAcceptBillNo(paramSet);
        }
    }

    @Deprecated
    @Override
    public List<DynamicObject> pushAcceptBillByPurSaloutstock(List<DynamicObject> entitys, Map<String, String> paramMap) {
        // Delegates to PurSalStockPushHelper unchanged and returns its list.
        return PurSalStockPushHelper.pushAcceptBillByPurSaloutstock(entitys, paramMap);
    }
    
    /**
     * 获取生产领料扩展属性
     * @return
     */
    @Override
    public Map<String, String> getStockExtPro() throws Exception {
        // The local batch entry properties go into an insertion-ordered map first, then the scp
        // properties overlay them. On a shared key the scp value wins but the key keeps its first
        // position.
        Map<String, String> extPro = new LinkedHashMap<String, String>(PurBatchStockHelper.assembleBatchExtEntryPro());
        if (log.isInfoEnabled()) {
            log.info("kd.scm.pur.business.PurBatchStockHelper.assembleBatchExtEntryPro" + extPro.toString());
        }
        // Any exception from the remote call propagates and no partial map is returned.
        extPro.putAll((Map<String, String>)DispatchServiceHelper.invokeBizService("scm", "scp",
                "IScpTransferEntryProService",
                "getStockExtPro",
                new Object[] {}));
        if (log.isInfoEnabled()) {
            log.info("kd.scm.scp.business.ScpSalOutStockBillHelper.assembleAutoExtStockBill" + extPro.toString());
        }
        return extPro;
    }
    
    /**
     * 获取采购订单扩展属性
     * @return
     */
    @Override
    public Map<String, String> getOrderBillExtPro() throws Exception {
        // Returns the helper's map as is, with no copy or merge.
        return PurOrderBillHelper.assembleCreateOrderExtEntryPro();
    }
    
    /**
     * 更新收料通知单关联的下游单据信息
     */
    @Override
    public Map<String, Object> updatePurModulereceiptDownStreamData(Map<Long, Map<String, Object>> paramMap) {
        Map<String, Object> resultMap = new HashMap<>(8);
        // An empty or null map returns "param error" with success false.
        if (CollectionUtils.isEmpty(paramMap)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }
        Set<Long> keySet = paramMap.keySet();
        // Keys are pur_modulereceipt entry ids. Each value carries billtype, billno, billid and
        // entryid of the downstream bill for that row.
        QFilter qf = new QFilter("materialentry.id", "in", keySet);
        String selectProperties = "id,materialentry.id,materialentry.downstreambilltype,materialentry.downstreambillno,materialentry.downstreambillid,materialentry.downstreambillentryid";
        DynamicObject[] loads = BusinessDataServiceHelper.load("pur_modulereceipt", selectProperties, new QFilter[] {qf});
        if (loads == null || loads.length <= 0) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }
        for (DynamicObject dy : loads) {
            DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject materialentry : materialentrys) {
                // The entry pk is cast to Long to look up its values, and rows not named in the
                // map are left alone.
                Long entryId = (Long)materialentry.getPkValue();
                Map<String, Object> map = paramMap.get(entryId);
                if (map == null) {
                    continue;
                }
                Object billtype = map.get("billtype");
                if (billtype != null) {
                    // A bill type given as a data object is stored by its number; any other value
                    // is stored as is.
                    if (billtype instanceof DynamicObject) {
                        DynamicObject billtypeDy = (DynamicObject)billtype;
                        materialentry.set("downstreambilltype", billtypeDy.getString("number"));
                    }
                    else {
                        materialentry.set("downstreambilltype", billtype);
                    }
                }
                Object billno = map.get("billno");
                if (billno != null) {
                    materialentry.set("downstreambillno", billno);
                }
                Object billid = map.get("billid");
                if (billid != null) {
                    // Downstream ids are stored as strings.
                    materialentry.set("downstreambillid", String.valueOf(billid));
                }
                Object entryid = map.get("entryid");
                // entryid comes last because this continue only skips its own assignment.
                if (entryid == null) {
                    continue;
                }
                materialentry.set("downstreambillentryid", String.valueOf(entryid));
            }
        }
        // All loaded bills are saved together, including any with no changed row.
        SRMStoreDataTraceHelper.saveStoreData(loads);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", "success");
        return resultMap;
    }
    
    /**
     * 更新采购领料单关联的下游单据信息
     */
    @Override
    public Map<String, Object> updatePurModuleConsumeDownStreamData(Map<Long, Map<String, Object>> paramMap) {
        Map<String, Object> resultMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(paramMap)) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }
        Set<Long> keySet = paramMap.keySet();
        // Keys here are sub-entry row ids, two levels below the header, so the bill ids are
        // queried first and the full bills then loaded by id.
        QFilter qf = new QFilter("materialentry.subentryentity.id", "in", keySet);
        Set<Long> ids = new HashSet<>(8);
        DynamicObjectCollection queryData = QueryServiceHelper.query("pur_moduleconsume", "id", new QFilter[] {qf});
        for (DynamicObject dy : queryData) {
            ids.add(dy.getLong("id"));
        }
        // A new empty object supplies the full pur_moduleconsume entity type for the load by id.
        DynamicObject moduleConsumeDyn = BusinessDataServiceHelper.newDynamicObject("pur_moduleconsume");
        DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(), moduleConsumeDyn.getDynamicObjectType());
        // When no bill contains any of the sub-entry ids the call ends with "param error".
        if (loads == null|| loads.length <= 0) {
            resultMap.put("success", Boolean.FALSE);
            resultMap.put("message", "param error");
            return resultMap;
        }
        for (DynamicObject dy : loads) {
            DynamicObjectCollection materialentrys = dy.getDynamicObjectCollection("materialentry");
            for (DynamicObject materialentry : materialentrys) {
                DynamicObjectCollection subentryentitys = materialentry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subentryentity : subentryentitys) {
                    // The same field rules as for module receipts apply, one level deeper, to each
                    // sub-entry row.
                    Long entryId = (Long)subentryentity.getPkValue();
                    Map<String, Object> map = paramMap.get(entryId);
                    if (map == null) {
                        continue;
                    }
                    Object billtype = map.get("billtype");
                    if (billtype != null) {
                        if (billtype instanceof DynamicObject) {
                            DynamicObject billtypeDy = (DynamicObject)billtype;
                            subentryentity.set("downstreambilltype", billtypeDy.getString("number"));
                        }
                        else {
                            subentryentity.set("downstreambilltype", billtype);
                        }
                    }
                    Object billno = map.get("billno");
                    if (billno != null) {
                        subentryentity.set("downstreambillno", billno);
                    }
                    Object billid = map.get("billid");
                    if (billid != null) {
                        subentryentity.set("downstreambillid", String.valueOf(billid));
                    }
                    Object entryid = map.get("entryid");
                    if (entryid == null) {
                        continue;
                    }
                    subentryentity.set("downstreambillentryid", String.valueOf(entryid));
                }
            }
        }
        // All loaded bills are saved in one call.
        SRMStoreDataTraceHelper.saveStoreData(loads);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("message", "success");
        return resultMap;
    }
    
    /**
     * 查询mft的领料单并将领料单传递给采购模块清单
     */
    @Override
    public void queryAndPushMftStockToModuleList(Map<String, Set<Long>> orderEntryIdsMap) {
        // Delegates the whole map to PbdBillfieldmappingUtils; nothing is returned.
        PbdBillfieldmappingUtils.queryAndPushMftStock(orderEntryIdsMap);
    }
    
    /**
     * 根据OM订单号更新采购订单
     */
    @Override
    public void updatePurOrderByOm(Map<String, List<String>> orderBillnosMap) {
        // The distributed-transaction call starts inside a new transaction, with the map passed
        // under "orderParams" to IPurOrderOmUpdateService of the pur app.
        try (TXHandle h = TX.requiresNew()) {
            CommonParam commonParam = new CommonParam();
            commonParam.put("orderParams", orderBillnosMap);
            ECServiceHelper.execute("pur_orderupdatebyom", 
                "pur_orderupdatebyom", 
                "scm", 
                "pur", 
                "IPurOrderOmUpdateService", 
                commonParam);
        }
    }
    
    /**
     * 调用外部系统推送
     */
    @Override
    public Map<String, Object> autoPushToErp(Map<String, Object> map) {
        // A new PurAutoPushService is made for each call and its result map is returned unchanged.
        PurAutoPushService purAutoPushService = new PurAutoPushService();
        return purAutoPushService.autoPush(map);
    }
    
    /**
     * 模块接收退货反审核时，传递所需要删除的下游发票单的退货信息
     */
    @Override
    public Map<String, Object> deleteScmDownInvBill(Map<String, Object> param) {
        // Delegates to PurModuleReceiptHelper and returns its result map.
        return PurModuleReceiptHelper.deleteScmDownInvBill(param);
    }
    
    /**
     * 更新追料计划的“确认状态”、“确认人”、“确认日期”
     * @param param
     * @return
     */
    @Override
    public Map<String, Object> updateChasingPlanPurConfirmStatus(Map<String, Object> param) {
    	log.info("@@@更新追料计划的企业确认状态请求参数：{}", SerializationUtils.toJsonString(param));
    	Map<String, Object> resultData = new HashMap<>(8);
    	// "list" must be a List of maps; anything else gives the parameter error.
    	Object dataObj = param.get("list");
    	Boolean success = true;
    	String message = "";
    	if (dataObj instanceof List) {
    		List<Map<String, Object>> listData = (List<Map<String, Object>>)dataObj;
    		Map<String, Map<String, Object>> srcentryidMap = new HashMap<>(8);
    		for (Map<String, Object> data : listData) {
				// Rows are keyed by String.valueOf of billentryid, so a missing id keys as "null",
				// and a later duplicate overwrites an earlier row.
				Object srcbillentryid = data.get("billentryid");
				srcentryidMap.put(String.valueOf(srcbillentryid), data);
			}
    		QFilter qf = new QFilter("materialentry.srcbillentryid", "in", srcentryidMap.keySet());
    		String selectProperties = "id,billno,materialentry.srcbillentryid,materialentry.purcfmstatus,materialentry.purcfm, materialentry.purcfmdate";
    		// pur_chasing_plan entries match when their srcbillentryid is one of the keys.
    		DynamicObject[] loads = BusinessDataServiceHelper.load("pur_chasing_plan", selectProperties, new QFilter[] {qf});
    		for (DynamicObject dy : loads) {
				DynamicObjectCollection entryDy = dy.getDynamicObjectCollection("materialentry");
				for (DynamicObject entry : entryDy) {
					String srcbillentryid = entry.getString("srcbillentryid");
					Map<String, Object> map = srcentryidMap.get(srcbillentryid);
					if(map != null) {
						Object purcfmstatus = map.get("purcfmstatus");
						Object purcfm = map.get("purcfm");
						Object purcfmdate = map.get("purcfmdate");
						// The three values are set as given, so a missing key writes null.
						entry.set("purcfmstatus", purcfmstatus);
						entry.set("purcfm", purcfm);
						entry.set("purcfmdate", purcfmdate);
					}
				}
			}
    		// An empty load means nothing matched, which reports the parameter error.
    		if (loads != null && loads.length > 0) {
				// This method saves through SaveServiceHelper, not SRMStoreDataTraceHelper like
				// the other update methods.
				SaveServiceHelper.save(loads);
			}
    		else {
    			success = false;
    			message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
			}
		}
    	else {
    		success = false;
			message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
		}
    	resultData.put("success",success);
        resultData.put("message",message);
		return resultData;
    }
    /**
     * 接收方退货后，传递至发货方进行处理,更新"已退货数量"和"已退补数量"
     * @param paramMap
     * @return
     */
    @Override
    public Map<String, Object> writeBackPurOrderSumRetQty(Map<Long, Map<String, Object>> paramMap) {
        log.info("@@@更新订单上的已退货数量和已退补数量请求参数：{}", SerializationUtils.toJsonString(paramMap));
        Map<String, Object> resultData = new HashMap<>(8);
        // Keys are purchase order entry ids as held in poentryid, and each value holds the
        // returned and refunded quantities.
        Set<Long> poEntryIdList = paramMap.keySet();
        Boolean success = true;
        String message = "";
        // An empty key set returns the parameter error before any query is made.
        if(CollectionUtils.isEmpty(poEntryIdList)){
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
            resultData.put("success", success);
            resultData.put("message", message);
            return resultData;
        }
        //传递过来的是 Set<Long>，查询订单行ID需要字符串形式
        Set<String> poEntryIdSet = poEntryIdList.stream().map(String::valueOf).collect(Collectors.toSet());
        //查询订单并赋值
        String selectFields = "id,materialentry.id,materialentry.poentryid,materialentry.sumrecretbaseqty,materialentry.suminstockretbaseqty," +
                "materialentry.sumrecretqty,materialentry.sumrecretbaseqty,materialentry.sumrefundqty,materialentry.sumrefundbaseqty," +
                "materialentry.suminstockretqty,materialentry.suminstockretbaseqty";
        // The filter uses the string form of the ids to match the poentryid field.
        QFilter qFilter = new QFilter("materialentry.poentryid","in", poEntryIdSet);
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order", selectFields, new QFilter[]{qFilter});
        for (DynamicObject obj : purOrders) {
            DynamicObjectCollection entryDys = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryDys) {
                String poentryid = entry.getString("poentryid");
                if (StringUtils.isBlank(poentryid)) {
                    continue;
                }
                // poentryid is parsed back to Long to look up paramMap. A non-numeric value throws
                // NumberFormatException.
                Long poentryidLong = Long.valueOf(poentryid);
                // Rows of a loaded order whose poentryid is not among the keys are skipped.
                if(!poEntryIdList.contains(poentryidLong)){
                    continue;
                }
                Map<String, Object> data = paramMap.get(poentryidLong);
                if (CollectionUtils.isEmpty(data)) {
                    continue;
                }
                Object sumrecretqtyObj = data.get("sumrecretqty");//已退货数量

                if(sumrecretqtyObj != null){
                    // The value must already be a BigDecimal; any other numeric type fails the
                    // cast.
                    BigDecimal sumrecretqty = (BigDecimal) sumrecretqtyObj;
                    // The same quantity goes into both the unit and base fields. For example,
                    // sumrecretqty 5 sets both sumrecretqty and sumrecretbaseqty to 5.
                    entry.set("sumrecretqty",sumrecretqty);
                    entry.set("sumrecretbaseqty",sumrecretqty);
                }
                Object sumrefundqtyObj = data.get("sumrefundqty");//已退补数量
                if(sumrefundqtyObj != null){
                    BigDecimal sumrefundqty = (BigDecimal) sumrefundqtyObj;
                    // The refund quantity follows the same rule, written into both the unit and
                    // base fields.
                    entry.set("sumrefundqty",sumrefundqty);
                    entry.set("sumrefundbaseqty",sumrefundqty);
                }
            }
        }
        //保存数据
        if(purOrders != null && purOrders.length >0){
            // All matched orders are saved together in one call.
            SRMStoreDataTraceHelper.saveStoreData(purOrders);
        }else{
            // No matching orders gives the parameter error instead of a save.
            success = false;
            message = ResManager.loadKDString("请检查所传递的参数是否正确。", "BillGenericService_0", "scm-pur-mservice");
        }
        resultData.put("success",success);
        resultData.put("message",message);
        return resultData;
    }
}
