/*
 * Turns signed purchase invoices into public reimbursement bills by pushing their source receipt
 * entries through the conversion service, and applies e-commerce invoice callback results.
 * generatePublicReimburseBill reads the invoice rows, groups their amounts by receipt entry id and
 * hands them to doPush. doPush checks each entry's invoice total against the receipt total minus
 * what downstream reimbursement bills already hold, then pushes, saves and links each new bill.
 * updateEcInvoice splits callback entries keyed by mark id into failed and successful ones. Failed
 * orders are marked failed and their purchase invoices deleted; successful ones are resolved to
 * child order ids and passed to the source's invoice service. No instance state is shared, and
 * data moves only through arguments and platform services.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CurrencyUtils;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.common.PurInvoiceUtil;
import kd.scm.pur.common.ecinvoice.EcInvoiceFactory;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;
import kd.scm.pur.service.entity.PurInvoiceRelateErpublicReimburse;

public class PurInvoiceService implements IPurInvoiceService {

    private static final Log log = LogFactory.getLog(PurInvoiceService.class.getName());

    /**
     * 生成对公报销单
     *
     * @param purInvoiceIds 采购发票id集合
     */
    @Override
    public ConvertOperationResult generatePublicReimburseBill(List<Long> purInvoiceIds) {
        log.info("@@purInvoiceIds:" + purInvoiceIds);

        // 发票数据集合：收票单据编号、供应商、收料单分录id
        String invSelectFields = "billno,supplier.id,entryentity1.taxamount1,entryentity1.srcbillid1,"
                + "entryentity1.inbillno1,entryentity1.entrypaybillno,entryentity1.srcentryid1,entryentity1.actcheckamount,"
                + "entryentity1.actchecktax,entryentity1.actchecktaxamount";
        // 供应商id
        Set<Long> supplierIdSet = new HashSet<>(purInvoiceIds.size());
        // Kept as strings because srcbillid1 is read with getString; doPush parses them back to
        // Long.
        Set<String> purReceiptIds = new HashSet<>(purInvoiceIds.size());
        // Restricts the receipt query in doPush to the entries invoiced here, not every entry of
        // each receipt.
        Set<Long> purReceiptEntryIds = new HashSet<>(purInvoiceIds.size());
        // 收料单分录id作为key，发票价税合计作为value
        Map<Long, BigDecimal> purInvoiceEntryTaxAmountMap = new HashMap<>(8);
        // 收料单分录id作为key，收料单号作为value
        Map<Long, String> purInvoiceEntryResBillnoMap = new HashMap<>(8);
        // 存放每个收料单分录对应的本次开票金额、税额、价税合计
        Map<String, Map<String, String>> receiptEntryId2ActCheckAmountMap = new HashMap<>(8);
        // Each DataSet row is one invoice entry joined with its header, so header fields such as
        // supplier repeat on every row; try-with-resources closes the set.
        try (DataSet purInvDs = QueryServiceHelper.queryDataSet(PurInvoiceUtil.class.getName(),
                "pur_invoice", invSelectFields,
                new QFilter[]{new QFilter("id", "in", purInvoiceIds)}, null)) {

            // 遍历数据行下的收票单分录数据
            purInvDs.forEach(row -> {
                // The receipt entry id keys every map below. The amounts of several invoice rows
                // for the same entry are added up.
                Long receiptEntryId = row.getLong("entryentity1.srcentryid1");
                BigDecimal actCheckAmount = row.getBigDecimal("entryentity1.actcheckamount");
                BigDecimal actCheckTax = row.getBigDecimal("entryentity1.actchecktax");
                BigDecimal actCheckTaxAmount = row.getBigDecimal("entryentity1.actchecktaxamount");

                // 采购收料单来源单据id
                purReceiptIds.add(row.getString("entryentity1.srcbillid1"));
                // Both the source bill id and the entry id end up in the receipt filter, so a
                // receipt matches only through its invoiced entries.
                purReceiptEntryIds.add(row.getLong("entryentity1.srcentryid1"));
                // 供应商id
                supplierIdSet.add(row.getLong("supplier.id"));
                // 收料单分录id作为key，发票价税合计作为value
                purInvoiceEntryTaxAmountMap.merge(row.getLong("entryentity1.srcentryid1"),
                        row.getBigDecimal("entryentity1.taxamount1"), BigDecimal::add);
                // 收料单分录id作为key，收料单号作为value
                purInvoiceEntryResBillnoMap.put(row.getLong("entryentity1.srcentryid1"), row.getString("entryentity1.inbillno1"));

                // Amounts are kept as plain strings because the map is later serialized to JSON
                // per receipt entry. For example, rows of 100.00 and 50.5 for entry 7 leave
                // actcheckamount "150.50".
                Map<String, String> actCheckAmountMap = receiptEntryId2ActCheckAmountMap
                        .computeIfAbsent(String.valueOf(receiptEntryId), key -> new HashMap<>(3));
                // Parses both strings back to BigDecimal to add exactly; toPlainString keeps the
                // result free of exponent notation so it parses again on the next merge.
                BinaryOperator<String> addAmounts = (amount, other) -> new BigDecimal(amount).add(new BigDecimal(other)).toPlainString();
                actCheckAmountMap.merge("actcheckamount", actCheckAmount.toPlainString(), addAmounts);
                actCheckAmountMap.merge("actchecktax", actCheckTax.toPlainString(), addAmounts);
                actCheckAmountMap.merge("actchecktaxamount", actCheckTaxAmount.toPlainString(), addAmounts);
            });
        }
        // 校验供应商唯一性
        if (supplierIdSet.size() > 1) {
            // Rows from more than one supplier stop the whole request before any push. An empty id
            // list gives an empty supplier set and passes this check.
            throw new KDBizException(ResManager.loadKDString("请选择同一个供应商的“发票签收”操作。", "PurInvoiceService_3",
                    "scm-pur-mservice", new Object[0]));
        }
        // All maps are keyed by the same receipt entry ids, which doPush uses to match invoice
        // totals with receipt rows.
        return this.doPush(purReceiptIds, purReceiptEntryIds, purInvoiceEntryTaxAmountMap,
                purInvoiceEntryResBillnoMap, receiptEntryId2ActCheckAmountMap);
    }

    /**
     * 下推生成对公报销单
     *
     * @param idSet 采购收料单来源单据id
     * @param purReceiptEntryIds 收料单分录主键集合
     * @param purInvoiceEntryTaxAmountMap 收料单分录和发票价税合计的Map
     * @param purInvoiceEntryResBillnoMap 收料单分录对应的收料单号
     */
    private ConvertOperationResult doPush(Set<String> idSet, Set<Long> purReceiptEntryIds,
                                          Map<Long, BigDecimal> purInvoiceEntryTaxAmountMap, Map<Long,
            String> purInvoiceEntryResBillnoMap, Map<String, Map<String, String>> receiptEntryId2ActCheckAmountMap) {

        // A source bill id that is not numeric throws NumberFormatException here.
        Set<Long> ids = idSet.stream().map(Long::parseLong).collect(Collectors.toSet());
        List<ListSelectedRow> listSelectedRows = new ArrayList<>(idSet.size());
        // 采购收料单分录数据
        String receiptSelectFields = "id,curr,materialentry.id,materialentry.taxamount";
        // 收料单分录id作为Key，分录价税合计为value
        Map<Long, BigDecimal> purReceiptEntryOriginMap = new HashMap<>();
        Map<Long, Integer> amtPrecisionMap = new HashMap<>();
        // Filtered by bill id and entry id together, so each returned row is one receipt entry.
        // Each becomes a selected row on materialentry, so the push converts only these entries.
        DynamicObjectCollection queryReceipts = QueryServiceHelper.query("pur_receipt",
                receiptSelectFields,
                new QFilter[]{new QFilter("id", "in", ids)
                        .and(new QFilter("materialentry.id", "in", purReceiptEntryIds))});
        for (DynamicObject dy : queryReceipts) {
            ListSelectedRow listSelectedRow = new ListSelectedRow(dy.get("id"));
            listSelectedRow.setEntryEntityKey("materialentry");
            listSelectedRow.setEntryPrimaryKeyValue(dy.get("materialentry.id"));
            listSelectedRows.add(listSelectedRow);
            purReceiptEntryOriginMap.put(dy.getLong("materialentry.id"), dy.getBigDecimal("materialentry.taxamount"));
            // Precision comes from the row's currency and rounds every amount in the check below;
            // entries without one fall back to 2 places.
            int amtPrecision = CurrencyUtils.getAmtPrecision(dy);
            amtPrecisionMap.put(dy.getLong("materialentry.id"), amtPrecision);
        }
        // Finds the downstream bills already generated from these receipts; their ids feed the
        // already-reimbursed total.
        Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper
                .findDirtTargetBills("pur_receipt", ids.toArray(new Long[0]));
        // 收料单对应报销单的费用记录：收料单分录id作为key，报销费用金额作为value
        Map<Long, BigDecimal> purReceiptExpenseAmountMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(dirtSourceBills)) {
            List<Long> originTargetBills = new ArrayList<>(8);
            for (Map.Entry<Long, List<BFRow>> entry : dirtSourceBills.entrySet()) {
                List<BFRow> value = entry.getValue();
                for (BFRow bfrow : value) {
                    // Links without a source id or a target id are skipped, as they name no bill
                    // to read.
                    if (bfrow.getSId() == null || bfrow.getId() == null) {
                        continue;
                    }
                    originTargetBills.add(bfrow.getId().getBillId());
                }
            }
            if (!CollectionUtils.isEmpty(originTargetBills)) {
                try (DataSet reimburseDs = QueryServiceHelper.queryDataSet(PurInvoiceUtil.class.getName(),
                        "er_publicreimbursebill",
                        "id,expenseentryentity.id,expenseentryentity.expenseamount,expenseentryentity.wbsrcentryid",
                        new QFilter[]{new QFilter("id", "in", originTargetBills)}, null)) {
                    // wbsrcentryid ties each expense entry back to its receipt entry, so expense
                    // amounts from all existing bills are summed per receipt entry.
                    reimburseDs.forEach(row -> purReceiptExpenseAmountMap.merge(row.getLong("expenseentryentity.wbsrcentryid"),
                            row.getBigDecimal("expenseentryentity.expenseamount"), BigDecimal::add));
                }
            }
        }

        // 应付发票价税合计不超过收料单价税合计减去已报销金额，才允许生成对公报销单
        Set<String> errorInvoiceResBillno = new HashSet<>(8);
        // Worked example: receipt entry total 1000.00, already reimbursed 600.00, invoice total
        // 450.00. The remaining 400.00 is less than 450.00, so the entry's receipt number is
        // reported. Absolute values are compared, so negative entries are checked by magnitude.
        for (Map.Entry<Long, BigDecimal> purReceiptEntryOriginMapEntry : purReceiptEntryOriginMap.entrySet()) {
            Long purReceiptEntryId = purReceiptEntryOriginMapEntry.getKey();
            Integer amtPrecision = amtPrecisionMap.get(purReceiptEntryId) == null ? 2 : amtPrecisionMap.get(purReceiptEntryId);

            BigDecimal taxAmount = purReceiptEntryOriginMapEntry.getValue().abs().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal expenseAmount = purReceiptExpenseAmountMap.get(purReceiptEntryId) == null ? BigDecimal.ZERO : purReceiptExpenseAmountMap.get(purReceiptEntryId).abs().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
            BigDecimal subtract = taxAmount.subtract(expenseAmount);

            BigDecimal purInvoiceTaxAmount = purInvoiceEntryTaxAmountMap.get(purReceiptEntryId).abs().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
            String receiptBillno = purInvoiceEntryResBillnoMap.get(purReceiptEntryId);
            Boolean isfullAmount = purInvoiceTaxAmount.compareTo(subtract) > 0;
            log.info("purReceiptEntryId:" + purReceiptEntryId + "-->purInvoiceTaxAmount:" + purInvoiceTaxAmount + "-->taxAmount-expenseAmount:" + subtract + "result:" + isfullAmount);
            // An over-limit entry with a blank receipt number is not reported and does not block
            // the push.
            if (isfullAmount
                    && StringUtils.isNotEmpty(receiptBillno)) {//应付发票价税合计>收料单价税合计-已报销金额
                errorInvoiceResBillno.add(receiptBillno);
            }
        }
        // Every failing receipt number is logged, then one exception stops the push, so no bill is
        // created for any entry.
        if (!CollectionUtils.isEmpty(errorInvoiceResBillno)) {
            log.info("billnos:" + String.join(",", errorInvoiceResBillno));
            throw new KDBizException(ResManager.loadKDString("不满足校验：应付发票的“价税合计”+发票签收单的“本次开票价税合计”≤“收货单的“价税合计”。",
                    "PurInvoiceService_4", "scm-pur-mservice", new Object[0]));
        }

        // Empty when the receipt query matched no entry for the given ids.
        if (listSelectedRows.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("应付发票的“价税合计”为负数，不允许生成“对公报销单”。",
                    "PurInvoiceService_2",
                    "scm-pur-mservice",
                    new Object[0]));
        }

        // 构造下推需要的参数对象
        PushArgs pushArgs = new PushArgs("pur_receipt", "er_publicreimbursebill",
                listSelectedRows);
        // 按收料单分录传入本次开票金额、税额、价税合计
        for (Map.Entry<String, Map<String, String>> entry : receiptEntryId2ActCheckAmountMap.entrySet()) {
            // Each custom parameter is keyed by receipt entry id and holds that entry's three
            // invoiced amounts as JSON, so they travel with the push.
            pushArgs.addCustomParam(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        // Converts the selected entries and saves the resulting reimbursement bills in one call.
        ConvertOperationResult convertOperationResult = ConvertServiceHelper.pushAndSave(pushArgs);
        if (!convertOperationResult.getTargetBillIds().isEmpty()) {
            // Saved bills are reloaded as full objects so the relation helper can read and update
            // them.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(convertOperationResult.getTargetBillIds()
                    .toArray(), EntityMetadataCache.getDataEntityType("er_publicreimbursebill"));
            for (DynamicObject dynamicObject : dynamicObjects) {
                // related() runs before handleAfterPush because handleAfterPush is called on the
                // object related() returns.
                new PurInvoiceRelateErpublicReimburse(dynamicObject).related().handleAfterPush();
            }
        } else {
            // No target bill means the conversion failed; a null message becomes empty, and the
            // bill reports are added for detail.
            throw new KDBizException((convertOperationResult.getMessage() == null ? "" : convertOperationResult.getMessage())
                    + " " + convertOperationResult.getBillReports().toString());
        }
        return convertOperationResult;
    }

    /**
     * 对公报销单删除后回写采购发票
     *
     * @param erBillno
     */
    @Override
    public void writeBackPurInvAfterDelErPublicReimburse(String erBillno) {
        log.info("@@writeBackPurInvAfterDelErPublicReimburse.erBillno:" + erBillno);
        // The relation helper takes a list, so the single bill number is wrapped in one.
        List<String> erBillnos = new ArrayList<>();
        erBillnos.add(erBillno);
        new PurInvoiceRelateErpublicReimburse().writeBackPurInvAfterDelErPublicReimburse(erBillnos);
    }

    /**
     * 更新电商发票状态
     *
     * @param markIdMap
     */
    public void updateEcInvoice(Map<String, Object> markIdMap) {
        log.info("@@updateEcInvoice.markIdMap:" + markIdMap);
        // An empty callback map returns early, before any query or save.
        if (markIdMap.isEmpty()) {
            return;
        }
        // Values are cast to string maps below; an entry whose value is not a map throws
        // ClassCastException.
        Map<String, Object> failInvoiceMap = new HashMap<>(markIdMap.size() << 2);
        String source = "";
        Set<String> markIdSet = new HashSet<>(markIdMap.size() << 2);
        for (Map.Entry<String, Object> entry : markIdMap.entrySet()) {
            Map<String, String> valueMap = (Map<String, String>) entry.getValue();
            // source is overwritten on each entry, so after the loop it holds the last entry's
            // value and all entries in one call are treated as that source.
            source = valueMap.get("source");
            // Only three platforms can report failure, when status or state is "2". Entries from
            // any other source are always counted as successful.
            if ((EcPlatformEnum.ECPLATFORM_CG.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source))
                    && ("2".equals(valueMap.get("status")) || "2".equals(valueMap.get("state")))) {
                // 失败
                failInvoiceMap.put(entry.getKey(), entry.getValue());
            } else {//成功
                markIdSet.add(entry.getKey());
            }
        }
        // Failures are handled first, even when the fail map is empty, before successful mark ids
        // are resolved to child orders.
        updateInvoiceAfterFail(failInvoiceMap, source);
        // The invoice service for this source updates purchase invoices and e-commerce orders from
        // the resolved child order ids.
        EcInvoiceFactory.getEcInvoiceServiceBySource(source).updatePurInvoiceAndEcOrder(queryEcChildOrderSet(markIdSet, source));


    }

    /**
     * 根据markid 查询电商子单
     *
     * @param markIdSet
     * @param source
     * @return
     */
    private Set<String> queryEcChildOrderSet(Set<String> markIdSet, String source) {
        Set<String> res = new HashSet<>(markIdSet.size() << 2);
        DynamicObjectCollection ecOrderCol;
        // For the JD platforms the order number field is aliased as orderid, so the line below
        // reads the same column name for every source.
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(source) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source)) {
            ecOrderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), "number orderid", new QFilter[]{new QFilter("markid", "in", markIdSet)});
        } else {
            ecOrderCol = QueryServiceHelper.query(MalNewOrderUtils.getPlatformId(source), "orderid", new QFilter[]{new QFilter("markid", "in", markIdSet)});
        }

        ecOrderCol.forEach(ecOrder -> res.add(ecOrder.getString("orderid")));

        return res;
    }

    /**
     * 失败更新发票信息
     *
     * @param failInvoiceMap
     */
    private void updateInvoiceAfterFail(Map<String, Object> failInvoiceMap, String source) {
        // Loads the platform's orders whose mark id is among the failed keys, as full objects
        // because they are changed and saved.
        DynamicObject[] ecOrders = loadCgOrderByMarkId(failInvoiceMap.keySet(), source);

        Set<Long> ecOrderPkSet = new HashSet<>(); //电商订单
        for (DynamicObject ecOrder : ecOrders) {
            String markId = ecOrder.getString("markid");
            // Only orders with a mark id get failure details, and only their ids are passed on for
            // invoice deletion.
            if (StringUtils.isNotEmpty(markId)) {
                ecOrderPkSet.add(ecOrder.getLong("id"));
                // The order's mark id is one of the failed keys because the load filtered on them,
                // so the value map is found.
                Map<String, String> valueMap = (Map<String, String>) failInvoiceMap.get(markId);
                // Clears the mark id, stores the callback's msg as the invoice result and sets the
                // failed invoice state.
                ecOrder.set("markid", "");
                ecOrder.set("invoiceresult", valueMap.get("msg"));
                ecOrder.set("invoicestate", PurEcInvoiceEnum.INVOICEFAILED.getVal());
            }
        }
        // Saving is skipped when no order matched.
        if (ecOrders.length > 0) {
            log.info("@@updateInvoiceAfterFail.save:" + ecOrders.length);
            SRMStoreDataTraceHelper.saveStoreData(ecOrders);
        }

        // Runs after the save, deleting purchase invoices tied to the failed orders.
        deletePurInvoiceByEcOrderIds(ecOrderPkSet);
    }

    /**
     * Follows e-commerce order ids to mall orders, then to purchase order entries, collects their
     * poentryid values, and deletes the purchase invoices whose entries reference them.
     */
    private void deletePurInvoiceByEcOrderIds(Set<Long> ecOrderPkSet) {
        log.info("deletePurInvoiceByEcOrderIds.ecOrderPkSet:" + ecOrderPkSet);
        GenericEcInvoiceService genericEcInvoiceService = new GenericEcInvoiceService();
        DynamicObjectCollection malOrderCol = genericEcInvoiceService.queryMalOrder(new ArrayList<>(ecOrderPkSet));
        DynamicObjectCollection purOrderEntityCol = genericEcInvoiceService.queryPurOrder(malOrderCol);
        Set<String> poEntryIdSet = new HashSet<>();
        for (DynamicObject dyo : purOrderEntityCol) {
            poEntryIdSet.add(dyo.getString("materialentry.poentryid"));
        }

        DynamicObjectCollection purInvoiceCol = QueryServiceHelper.query("pur_invoice", "id", new QFilter[]{
                new QFilter("entryentity1.poentryid1", "in", poEntryIdSet)});
        Set<Long> purInvoiceIdSet = new HashSet<>();
        for (DynamicObject purInvoiceDyn : purInvoiceCol) {
            purInvoiceIdSet.add(purInvoiceDyn.getLong("id"));
        }
        log.info("@@purInvoiceIdSet:" + purInvoiceIdSet);
        // No matching invoice ends the method without calling the delete operation.
        if (purInvoiceIdSet.isEmpty()) {
            return;
        }
        // The delete runs with ishasright set to true and isStrict and WF set to false, all passed
        // as strings.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("WF", String.valueOf(false));
        OperationServiceHelper.executeOperate("delete", "pur_invoice", purInvoiceIdSet.toArray(), option);
    }

    private DynamicObject[] loadCgOrderByMarkId(Set<String> markIdSet, String source) {
        // The entity name comes from the source, and only the fields read or set by
        // updateInvoiceAfterFail are loaded.
        return BusinessDataServiceHelper.load(MalNewOrderUtils.getPlatformId(source), "id,markid,invoiceresult,invoicestate", new QFilter[]{
                new QFilter("markid", "in", markIdSet)});
    }
}
