/*
 * Creates purchase acceptance bills by pushing selected source-bill entries through a conversion
 * rule, then writes the new bill numbers back onto the acceptance-apply entries and starts an
 * attachment push for those apply bills; it can also delete generated acceptance bills and clear
 * the stored numbers. The public entry method checks that a rule exists, picks the row-split or
 * bill-split overload of pushPurAcceptBill, and both overloads hand a built PushArgs to the
 * private pushPurAcceptBill that runs the push and saves the targets. Results travel as maps keyed
 * "succed" and "message", plus "data" and "targetData" after a successful save. saveAutoRecBillNo
 * must run after the push, because it finds the new bills by querying the target entity for their
 * source entry ids.
 */
package kd.scm.pur.service.autopush;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ScmcUtil;
import kd.scm.pur.service.IPurAcceptApplyToPuracceptbillService;

public final class PurAcceptApplyToPuracceptbillService implements IPurAcceptApplyToPuracceptbillService {
    /**
     * 采购验收单.
     */
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";
    /**
     * Entry entity key set on every selected row in both push overloads, so the source entity's
     * entries must live under this key.
     */
    private static final String PM_PURORDER_ENTRY = "billentry";
    private static final Log log = LogFactory.getLog(PurAcceptApplyToPuracceptbillService.class.getName());

    /**
     * 下推生成采购验收单
     *
     * @param paramMap 参数
     * @return 结果
     */
    public Map<String, Object> acceptApplyToPuracceptbill(Map<String, Object> paramMap) {
        /* 获取参数 */
        Map<String, Object> resultMap = new HashMap<>();
        // Defaults to success with an empty message; the push results merged in later overwrite
        // both keys.
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // Both entity numbers are required; a missing key ends in a NullPointerException from
        // toString.
        String sourceEntity = paramMap.get("sourceEntity").toString();
        String targetEntity = paramMap.get("targetEntity").toString();
        // Maps each source bill id to the entry ids to push; the same map feeds both push modes.
        Map<Long, Collection<Long>> pushOrderData = (Map<Long, Collection<Long>>) paramMap.get("pushOrderData");
        Set<String> salOutEntryIds = (Set<String>) paramMap.get("salOutEntryIds");
        Map<String, String> salOutInfoMap = (Map<String, String>) paramMap.get("salOutInfoMap");
        // Falls back to "A" when no billstatus is passed; the value is forwarded as a custom push
        // parameter and read back when saving the targets.
        String billStatus = "A";
        Object billStatusObj = paramMap.get("billstatus");
        if (billStatusObj != null) {
            billStatus = billStatusObj.toString();
        }
        LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap = (LinkedHashMap<String, List<Map<String, String>>>) paramMap
                .get("rowSalOutInfoMap");
        // Only carries the two entity numbers into the push overloads; the loaded rule list serves
        // solely as a check that at least one rule exists.
        ConvertRuleElement convertRuleElementParam = new ConvertRuleElement();
        convertRuleElementParam.setSourceEntityNumber(sourceEntity);
        convertRuleElementParam.setTargetEntityNumber(targetEntity);
        List<ConvertRuleElement> ruleList = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
        if (ruleList == null || ruleList.isEmpty()) {
            String errorMessage =
                    ResManager.loadKDString(
                            "无可用的转换规则，自动验收失败。",
                            "PurAcceptApplyToPuracceptbillService_0",
                            "scm-pur-mservice",
                            new Object[0]);
            // Thrown before any push, so no target bill has been created at this point.
            throw new KDException(new ErrorCode("SRMERRORCODE005", errorMessage), new Object[] {errorMessage});
        }
        // Row mode runs when per-row info is given; if both maps are supplied, both pushes run and
        // the second putAll overwrites the keys of the first.
        if (rowSalOutInfoMap != null && !rowSalOutInfoMap.isEmpty()) {
            // 按行生成验收单
            resultMap.putAll(pushPurAcceptBill(convertRuleElementParam, pushOrderData, rowSalOutInfoMap, billStatus));
            // 回写验收单单据编号到验收申请单
            this.saveAutoRecBillNo(resultMap, targetEntity, salOutEntryIds);
        }
        // Bill mode: the flat info map's entries become plain string custom parameters of the
        // push.
        if (salOutInfoMap != null && !salOutInfoMap.isEmpty()) {
            // 按单生成验收单
            resultMap.putAll(pushPurAcceptBill(convertRuleElementParam, pushOrderData, salOutInfoMap, billStatus));
            // 回写验收单单据编号到验收申请单
            this.saveAutoRecBillNo(resultMap, targetEntity, salOutEntryIds);
        }
        return resultMap;
    }

    /**
     * 保存验收申请单分录上的验收单单据编号
     */
    private void saveAutoRecBillNo(Map<String, Object> resultMap, String targetEntity, Set<String> salOutEntryIds) {
        // 根据源单分录获取验收单中的单据编号
        Map<String, String> autoNoOfMap = new HashMap<>(16);
        // Null or empty input yields an empty set, so the query simply matches no rows.
        Set<Long> convertIds = convertIds(salOutEntryIds);
        // Reads every target entry's source entry id with its bill number; when one source entry
        // appears in several rows, the last row in id order wins.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("acceptApplyToPuracceptbill", targetEntity,
            "billno,billentry.soubillentryid soubillentryid",
            new QFilter[] {new QFilter("billentry.soubillentryid", "in", convertIds)}, "id")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                autoNoOfMap.put(row.getString("soubillentryid"), row.getString("billno"));
            }
        }

        // The message becomes the map's text form, such as {entryId=billno}, replacing "ok" or any
        // error text left by the push.
        if (!autoNoOfMap.isEmpty()) {
            resultMap.put("message", autoNoOfMap.toString());
        }

        Set<Long> salOutLongEntryIds = new HashSet<>(16);
        // Unlike convertIds, this conversion needs salOutEntryIds to be non-null and each string
        // to parse as a long, otherwise it throws.
        salOutEntryIds.forEach(row -> salOutLongEntryIds.add(Long.valueOf(row)));
        // 回写验收申请单分录上的验收单单据编号
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_accept_apply",
                "id,billno,materialentry.autorecbillno",
                new QFilter[] {new QFilter("materialentry.id", "in", salOutLongEntryIds)});
        List<Long> attrUploadList = new ArrayList<>(8);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject bill : dynamicObjects) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject drow : rows) {
                    String entryId = drow.getString("id");
                    // Keys are compared as strings, matching the string form of soubillentryid
                    // read above; entries with no generated bill keep their current value.
                    String autoRecNo = autoNoOfMap.get(entryId);
                    if (autoRecNo != null && !autoRecNo.isEmpty()) {
                        drow.set("autorecbillno", autoRecNo);
                    }
                }
                // Each loaded apply bill is queued for the attachment push, whether or not one of
                // its entries was updated.
                attrUploadList.add(bill.getLong("id"));
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
        // 此处进行附件传输的集成
        if (!CollectionUtils.isEmpty(attrUploadList)) {
            log.info("调用附件传输操作开始：" + JSONObject.toJSONString(attrUploadList));
            // Runs the push in non-strict mode, without notifying workflow, and with system
            // rights, as the inline notes state.
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", String.valueOf(false)); // 非严格模式
            option.setVariableValue("WF", String.valueOf(false)); // 不通知工作流
            option.setVariableValue("ishasright", String.valueOf(true)); // 使用系统用户
            // Operation "attrpush" is executed on the apply bills whose entry numbers were just
            // saved.
            OperationServiceHelper.executeOperate("attrpush", "pur_accept_apply", attrUploadList.toArray(), option);
        }
    }

    /**
     * 转换ID.
     * 
     * @param salOutEntryIds 出库分录ID
     * @return Set<Long> 长整型ID
     */
    private Set<Long> convertIds(Set<String> salOutEntryIds) {
        // Empty or null input returns a new mutable empty set rather than failing.
        if (CollectionUtils.isEmpty(salOutEntryIds)) {
            return new HashSet<>(8);
        }
        Set<Long> salOutEntryIdLongIds = new HashSet<>(salOutEntryIds.size());
        for (String entryIdStr : salOutEntryIds) {
            salOutEntryIdLongIds.add(Long.valueOf(entryIdStr));
        }
        return salOutEntryIdLongIds;
    }

    /**
     * Deletes generated acceptance bills with system rights, then clears the stored bill numbers
     * through IBillGenericService; with no ids it only clears the numbers. Both imReceiveBillIds
     * and imReceiveBillNo must be present, since isEmpty is called on each without a null check.
     */
    public Map<String, Object> acceptApplyDelPuracceptbill(Map<String, Object> paramMap) {
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // 获取参数
        Set<Long> imReceiveBillIds = (Set<Long>) paramMap.get("imReceiveBillIds");
        Set<String> numberSet = (Set<String>) paramMap.get("imReceiveBillNo");
        if (!imReceiveBillIds.isEmpty()) {
            OperationResult operationResult = null;
            try {
                // 使用系统权限删除生成的验收单
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));

                operationResult =
                        OperationServiceHelper.executeOperate("delete", PM_PURACCEPTBILL, imReceiveBillIds.toArray(),
                                operateOption);
                if (operationResult != null) {
                    // Counts as failure when the operation reports failure or no primary key was
                    // deleted; the message joins the main text, skipping blank or literal "null",
                    // with one line per error or validation entry.
                    if (!operationResult.isSuccess() || operationResult.getSuccessPkIds().size() <= 0) {
                        resultMap.put("succed", Boolean.FALSE);
                        StringBuilder messageError = new StringBuilder();
                        String message = operationResult.getMessage();
                        if (StringUtils.isNotBlank(message) && !"null".equalsIgnoreCase(message)) {
                            messageError.append(message).append(System.lineSeparator());
                        }
                        operationResult.getAllErrorOrValidateInfo()
                                .forEach(row -> messageError.append(row.getMessage()).append(System.lineSeparator()));
                        resultMap.put("message", messageError.toString());
                        // Thrown inside the try, so the catch below rewraps it as SRMERRORCODE003
                        // with the same text and replaces the stored message with a stack trace.
                        throw new KDException(
                                new ErrorCode("SRMERRORCODE002", messageError.toString()),
                                new Object[] {messageError.toString()});
                    }
                    // Numbers are cleared only after a successful delete; a null operation result
                    // skips both the check and the clearing.
                    if (!numberSet.isEmpty()) {
                        DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                                "clearSaloutEntryAutoAcceptBillNo", new Object[] {numberSet});
                    }
                }
            } catch (Throwable e) {
                log.error(e);
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", ExceptionUtil.getStackTrace(e));
                // Uses the exception's own message, or a localized fallback when it has none.
                String errorMessage =
                        null == e.getMessage()
                                ? ResManager.loadKDString(
                                        "发生了意料之外的异常。",
                                        "PurAcceptApplyToPuracceptbillService_1",
                                        "scm-pur-mservice",
                                        new Object[0])
                                : e.getMessage();
                throw new KDException(new ErrorCode("SRMERRORCODE003", errorMessage), new Object[] {errorMessage});
            }
        } else if (!numberSet.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService",
                    "clearSaloutEntryAutoAcceptBillNo", new Object[] {numberSet});
        }
        return resultMap;
    }

    /**
     * 组织参数,下推
     *
     * @param element 下推参数
     * @param pushOrderData 下推参数
     * @param salOutInfoMap 下推参数
     * @return 下推结果
     */
    public static Map<String, Object> pushPurAcceptBill(
            final ConvertRuleElement element,
            final Map<Long, Collection<Long>> pushOrderData,
            final Map<String, String> salOutInfoMap,
            final String billStatus) {
        // Each (bill id, entry id) pair becomes one selected row; for example {10:[101,102],
        // 20:[201]} yields three rows, two on bill 10 and one on bill 20.
        String srcEntity = element.getSourceEntityNumber();
        String tarEntity = element.getTargetEntityNumber();
        PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);
        for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            Long billId = entry.getKey();
            for (Long entryId : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(billId);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(entryId);
                selectedRowList.add(listSelectedRow);
            }
        }
        pushArgs.setSelectedRows(selectedRowList);
        // Bill-split strategy, while the row overload sends "splitrow"; the caller's info entries
        // are added after the fixed parameters.
        pushArgs.addCustomParam("splitstrategy", "splitbill");
        pushArgs.addCustomParam("ispur", "true");
        pushArgs.addCustomParam("billstatus", billStatus);
        for (Map.Entry<String, String> entry : salOutInfoMap.entrySet()) {
            pushArgs.addCustomParam(entry.getKey(), entry.getValue());
        }
        return pushPurAcceptBill(pushArgs);
    }

    /**
     * 组织参数，每行下推下向
     *
     * @param element 转换规则
     * @param pushOrderData 采购订单表
     * @param rowSalOutInfoMap 销售出库表
     * @return 下推结果
     */
    public static Map<String, Object> pushPurAcceptBill(
            final ConvertRuleElement element,
            final Map<Long, Collection<Long>> pushOrderData,
            final LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap,
            final String billStatus) {
        // Same selection building as the bill-split overload; only the split strategy and the
        // encoding of the extra parameters differ.
        String srcEntity = element.getSourceEntityNumber();
        String tarEntity = element.getTargetEntityNumber();
        PushArgs pushArgs = new PushArgs();
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tarEntity);
        pushArgs.setBuildConvReport(true);
        for (Map.Entry<Long, Collection<Long>> entry : pushOrderData.entrySet()) {
            Long billId = entry.getKey();
            for (Long entryId : entry.getValue()) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(billId);
                listSelectedRow.setEntryEntityKey(PM_PURORDER_ENTRY);
                listSelectedRow.setEntryPrimaryKeyValue(entryId);
                selectedRowList.add(listSelectedRow);
            }
        }
        pushArgs.setSelectedRows(selectedRowList);
        pushArgs.addCustomParam("splitstrategy", "splitrow");
        pushArgs.addCustomParam("ispur", "true");
        pushArgs.addCustomParam("billstatus", billStatus);
        for (Map.Entry<String, List<Map<String, String>>> entry : rowSalOutInfoMap.entrySet()) {
            // Custom parameters are strings, so each row's list of info maps is sent as a JSON
            // string.
            pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        return pushPurAcceptBill(pushArgs);
    }

    /**
     * 下推.
     *
     * @param pushArgs 下推传参
     * @return 下推结果
     */
    private static Map<String, Object> pushPurAcceptBill(PushArgs pushArgs) {
        // Starts as failure with a localized "no message" text, so a path that never sets the keys
        // still reports failure.
        Map<String, Object> returnMap = new HashMap<>(2);
        returnMap.put("succed", Boolean.FALSE);
        returnMap.put("message",
                ResManager.loadKDString(
                        "没有消息。",
                        "PurAcceptApplyToPuracceptbillService_2",
                        "scm-pur-mservice",
                        new Object[0]));
        // Both public overloads already request the report; this also sets botp_outformula to
        // "true" before the push.
        pushArgs.setBuildConvReport(true);
        pushArgs.addCustomParam("botp_outformula", String.valueOf(Boolean.TRUE));
        Map<String, String> customParams = pushArgs.getCustomParams();
        // Read from custom params set by the callers; the same status is passed to the save below.
        String billStatus = customParams.get("billstatus");
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (!result.isSuccess()) {
            returnMap.put("succed", Boolean.FALSE);
            StringBuilder message = new StringBuilder();
            message.append(
                    ResManager.loadKDString(
                            "采购订单下推单据异常。",
                            "PurAcceptApplyToPuracceptbillService_3",
                            "scm-pur-mservice",
                            new Object[0]))
                    .append("\t\n");
            message.append(result.getMessage());
            // Adds each bill report's failure text after the push's own message.
            result.getBillReports().forEach(row -> message.append(row.getFailMessage()));
            returnMap.put("message", message.toString());
            log.info("@@@采购订单下推采购验收单异常：" + result.getMessage());
            return returnMap;
        } else {
            // On success the target objects are loaded with reference data filled through
            // loadRefence, and only then is the conversion result released.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                    BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
                }
            };
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
            result.release(refDataProvider, mainType);
            List<Object> list = new ArrayList<>(targetData.size());
            try {
                StringBuilder errorMsg = new StringBuilder();
                // Saves the targets with the requested status; ids that saved are returned and
                // failure text is collected in errorMsg.
                Set<Long> successIds =
                        PurCheckMappingUtils.save(pushArgs.getTargetEntityNumber(), targetData, billStatus, errorMsg,
                                false);
                if (successIds != null && successIds.size() > 0) {
                    list.addAll(successIds);
                    // Attachment panel data is copied only for the ids that saved successfully.
                    ScmcUtil.saveAttachmentPanelInfos(mainType, list, result);
                    returnMap.put("data", list);
                    returnMap.put("targetData", targetData);
                    returnMap.put("message", "ok");
                    returnMap.put("succed", Boolean.TRUE);
                } else {
                    // No saved id means failure, reported with the collected save errors.
                    returnMap.put("succed", Boolean.FALSE);
                    returnMap.put("message", errorMsg.toString());
                }
            } catch (Throwable e) {
                log.error(e);
                returnMap.put("succed", Boolean.FALSE);
                returnMap.put("message", ExceptionUtil.getStackTrace(e));
            }
        }
        return returnMap;
    }
}
