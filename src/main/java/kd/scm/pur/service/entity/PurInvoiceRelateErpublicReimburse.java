/*
 * Builds the links of a public reimbursement bill (er_publicreimbursebill) whose expense lines
 * come from purchase receipt entries, and writes its bill number back onto purchase invoices. The
 * constructor follows each expense line from its receipt entry to a PO entry, then to a purchase
 * invoice, then to an e-commerce order. It keeps what it finds in per-line records in
 * expenseEntryIdInvoiceRelatedMap and appends audited purchase invoices to the bill as invoice
 * rows. related() and handleAfterPush() write that record state into the bill and save it, so they
 * need an instance built with the bill. The write-back methods work on purchase invoices only and
 * use none of that state.
 */
package kd.scm.pur.service.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 发票匹配对公报销单辅助类
 */
public class PurInvoiceRelateErpublicReimburse {

    private static final Log log = LogFactory.getLog(PurInvoiceRelateErpublicReimburse.class.getName());
    /**
     * Entity key used for the save, the delete and the bill query in the write-back.
     */
    private static final String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";

    private String expenseEntryId;
    private DynamicObject expenseEntry;
    private String invoiceEntryId;
    private String purReceiptEntryId;
    private String purOrderEntryId;
    private Long ecOrderPk;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private BigDecimal invoiceTax;
    private BigDecimal invoiceAmount;
    /**
     * Set in the constructor from one e-commerce order's platform, or the self-platform value when
     * there is none; left null if the constructor returns early.
     */
    private String platform;
    /**
     * Set only by the one-argument constructor; related() and handleAfterPush() throw
     * KDBizException while it is null.
     */
    private DynamicObject erPublicReimburseDyn;
    /**
     * Keyed by expense entry id. Each value is a record built with the no-argument constructor, so
     * its own map is empty and its erPublicReimburseDyn is null; only the instance built with the
     * bill fills this map.
     */
    private final Map<String, PurInvoiceRelateErpublicReimburse> expenseEntryIdInvoiceRelatedMap = new HashMap<>();

    /**
     * Creates the per-line records; related() and handleAfterPush() throw on such an instance.
     */
    public PurInvoiceRelateErpublicReimburse() {
    }

    /**
     * Runs every query up front and leaves the results in the per-line records. Here the bill is
     * changed only in memory, by appending invoice rows; saving happens in related() or
     * handleAfterPush(). Each early return leaves the later record fields null.
     */
    public PurInvoiceRelateErpublicReimburse(DynamicObject erPublicReimburseDyn) {
        this.erPublicReimburseDyn = erPublicReimburseDyn;
        DynamicObjectCollection expenseEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
        // With no expense lines nothing is queried and the map stays empty, so a later related()
        // saves the bill with no link rows.
        if (expenseEntryCol.isEmpty()) {
            return;
        }
        Set<Long> purReceiptEntryIdSet = new HashSet<>();
        Set<String> purReceiptEntryIdStrSet = new HashSet<>();
        // 处理expenseEntryCol
        for (DynamicObject expEntry : expenseEntryCol) {
            PurInvoiceRelateErpublicReimburse invoiceRelated = new PurInvoiceRelateErpublicReimburse();
            invoiceRelated.expenseEntryId = expEntry.getString("id");
            invoiceRelated.expenseEntry = expEntry;
            invoiceRelated.purReceiptEntryId = expEntry.getString("wbsrcentryid");
            // Long.valueOf throws NumberFormatException when wbsrcentryid is empty or not numeric,
            // so every expense line must carry a receipt entry id. The id is kept as a Long for
            // the receipt query and as a String for the invoice query.
            purReceiptEntryIdSet.add(Long.valueOf(invoiceRelated.purReceiptEntryId));
            purReceiptEntryIdStrSet.add(invoiceRelated.purReceiptEntryId);
            // 存储为 Map
            expenseEntryIdInvoiceRelatedMap.put(invoiceRelated.expenseEntryId, invoiceRelated);
        }
        // 查询关联的PUR发票
        DynamicObjectCollection purInvoiceCol = queryRelatedPurInvoice(purReceiptEntryIdStrSet);
        // 把PUR发票插入对公
        insertErInvoiceEntry(purInvoiceCol, erPublicReimburseDyn);
        // 查询收货单分录，取采购订单分录ID
        DynamicObjectCollection purReceiptEntryCol = queryPurReceiptEntry(purReceiptEntryIdSet);
        // Several receipt entries can point to one PO entry, so this set can be smaller than the
        // number of lines.
        Set<String> purOrderEntryIdSet = new HashSet<>();
        for (DynamicObject purReceiptEntry : purReceiptEntryCol) {
            // Each receipt row is compared with every record, and every record on that receipt
            // entry id takes the row's PO entry id.
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
                if (purReceiptEntry.getString("materialentry.id").equals(invoiceRelated.purReceiptEntryId)) {
                    invoiceRelated.purOrderEntryId = purReceiptEntry.getString("materialentry.poentryid");
                    purOrderEntryIdSet.add(invoiceRelated.purOrderEntryId);
                }
            });
        }
        // 采购订单ID查询采购发票
        DynamicObjectCollection purInvoiceEntryCol = queryPurInvoiceEntry(purOrderEntryIdSet);
        // With no purchase invoice on these PO entries, no invoice type, code or number is filled
        // and nothing is logged; the invoice rows already appended stay in the bill.
        if (purInvoiceEntryCol.isEmpty()) {
            return;
        }
        Set<Long> ecOrderPkSet = new HashSet<>();
        StringBuilder logInfoBuilder = new StringBuilder();
        for (DynamicObject purInvoiceEntry : purInvoiceEntryCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
                // When several invoice rows match one PO entry, the last row in the query result
                // supplies the record's ecOrderPk and invoiceType.
                if (purInvoiceEntry.getString("entryentity1.poentryid1").equals(invoiceRelated.purOrderEntryId)) {
                    invoiceRelated.ecOrderPk = purInvoiceEntry.getLong("entryentity1.ecorder");
                    invoiceRelated.invoiceType = purInvoiceEntry.getString("entryentity.invoicetype.number");
                    // An order id of 0 means the row has no e-commerce order, so it is kept on the
                    // record but left out of the order query.
                    if (!(invoiceRelated.ecOrderPk == null || invoiceRelated.ecOrderPk == 0)) {
                        ecOrderPkSet.add(invoiceRelated.ecOrderPk);
                    }
                    logInfoBuilder.append("ecOrderPk:").append(invoiceRelated.ecOrderPk);
                    logInfoBuilder.append(",invoiceType:").append(invoiceRelated.invoiceType);
                    logInfoBuilder.append(System.lineSeparator());
                }
            });
        }
        String source = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        // One order from the set decides the platform, and every order id is then looked up in
        // that platform's entity. With no orders, the self-platform value is used.
        if (ecOrderPkSet.stream().findFirst().isPresent()) {
            source = MalNewOrderUtils.getPlatformByEcOrderPk(ecOrderPkSet.stream().findFirst().get());
        }
        this.platform = source;
        String ecEntityKey = MalNewOrderUtils.getPlatformId(source);
        // A platform with no entity key stops here, so no invoice code, number, amount or tax is
        // filled, invoiceEntryId stays null and nothing is logged.
        if (ecEntityKey == null) {
            return;
        }
        // 查询电商订单的发票信息
        DynamicObjectCollection ecOrderDynCol = queryEcOrderDynCol(ecOrderPkSet, ecEntityKey);
        for (DynamicObject ecOrderDyn : ecOrderDynCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
                // ecOrderPk is null on records no purchase invoice matched, and the check guards
                // the unboxing in the == test against the primitive id.
                if (invoiceRelated.ecOrderPk != null && ecOrderDyn.getLong("id") == invoiceRelated.ecOrderPk) {
                    invoiceRelated.invoiceCode = ecOrderDyn.getString("invoicecode");
                    invoiceRelated.invoiceNo = ecOrderDyn.getString("invoiceid");
                    invoiceRelated.invoiceAmount = ecOrderDyn.getBigDecimal("invoiceamount");
                    invoiceRelated.invoiceTax = ecOrderDyn.getBigDecimal("invoicetax");
                    logInfoBuilder.append(",invoiceCode:").append(invoiceRelated.invoiceCode);
                    logInfoBuilder.append(",invoiceNo:").append(invoiceRelated.invoiceNo);
                    logInfoBuilder.append(System.lineSeparator());
                }
            });
        }
        // 把对公发票的id对应到对公费用行
        DynamicObjectCollection erInvoiceEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject erInvoiceEntry : erInvoiceEntryCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
                // Lines are tied to invoice rows only by invoice number. A line whose number
                // stayed empty matches nothing, not even an invoice row without a number.
                if (StringUtils.isNotEmpty(invoiceRelated.invoiceNo) && invoiceRelated.invoiceNo.equals(erInvoiceEntry.getString("invoiceno"))) {
                    // If two invoice rows carry the same number, the later row's id is kept.
                    invoiceRelated.invoiceEntryId = erInvoiceEntry.getString("id");
                    logInfoBuilder.append(",invoiceEntryId:").append(invoiceRelated.invoiceEntryId);
                    logInfoBuilder.append(System.lineSeparator());
                }
            });
        }
        // Logged once at the end, so an early return above skips this log.
        log.info("invoiceRelated:" + logInfoBuilder);
    }

    /**
     * 关联
     */
    public PurInvoiceRelateErpublicReimburse related() {
        // 校验
        if (erPublicReimburseDyn == null) {
            throw new KDBizException("can not related");
        }
        // Expense lines are matched by id string.
        processInvoiceAndExpenseEntry(erPublicReimburseDyn);
        // Returns this so a call to handleAfterPush() can follow. Each call adds another full set
        // of link rows and saves again.
        return this;
    }

    /**
     * 重构对公报销单信息
     * 处理付款信息分录
     * 处理发票信息分录
     *
     * @return 当前对象
     */
    public PurInvoiceRelateErpublicReimburse handleAfterPush() {
        // Both handlers change the bill only in memory. handleErInvoiceEntry needs the
        // invoiceEntryId, invoiceAmount and invoiceTax the constructor filled.
        if (erPublicReimburseDyn == null) {
            throw new KDBizException("can not handleAfterPush");
        }
        // 处理付款信息分录
        handleAccountEntry();
        // 处理发票信息分录
        handleErInvoiceEntry();
        // 保存对公报销单
        saveErPublicReimburseBill(erPublicReimburseDyn);
        // The bill is saved once with both entry changes; a failed save throws from
        // saveErPublicReimburseBill.
        return this;
    }

    /**
     * Reduces each line and the header by what was returned against the line's receipt entry,
     * removes lines whose expenseamount is no longer positive, and deletes the bill when none
     * remain.
     */
    private void recalForReceiptReturnEc() {
        // 查询退货行
        Map<String, Map<String, BigDecimal>> purReceiptEntryIdRetMap = this.queryReceiptEntryIdToFiledMap();
        // A one-element array lets the lambda update the running header total.
        BigDecimal[] approveamount = {erPublicReimburseDyn.getBigDecimal("approveamount")};
        purReceiptEntryIdRetMap.forEach((purReceiptEntry, retMap) -> expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
            // Records are matched by receipt entry id as a String, and every record on that entry
            // is reduced by the full return amounts.
            if (invoiceRelated.purReceiptEntryId.equals(purReceiptEntry)) {
                // The header uses the local-currency, tax-included return amount. For example,
                // approveamount 1000 minus a return of 113 gives 887.
                approveamount[0] = approveamount[0].subtract(retMap.get("sumrecretloctaxamount"));

                BigDecimal expenseamount = invoiceRelated.expenseEntry.getBigDecimal("expenseamount");
                // Original-currency line fields drop by the tax-included return amount and
                // local-currency fields by its converted form.
                invoiceRelated.expenseEntry.set("expenseamount", expenseamount.subtract(retMap.get("sumrecrettaxamount")));
                BigDecimal currexpenseamount = invoiceRelated.expenseEntry.getBigDecimal("currexpenseamount");
                invoiceRelated.expenseEntry.set("currexpenseamount", currexpenseamount.subtract(retMap.get("sumrecretloctaxamount")));
                BigDecimal expeapproveamount = invoiceRelated.expenseEntry.getBigDecimal("expeapproveamount");
                invoiceRelated.expenseEntry.set("expeapproveamount", expeapproveamount.subtract(retMap.get("sumrecrettaxamount")));
                BigDecimal expeapprovecurramount = invoiceRelated.expenseEntry.getBigDecimal("expeapprovecurramount");
                invoiceRelated.expenseEntry.set("expeapprovecurramount", expeapprovecurramount.subtract(retMap.get("sumrecretloctaxamount")));
                BigDecimal orientryamount = invoiceRelated.expenseEntry.getBigDecimal("orientryamount");
                invoiceRelated.expenseEntry.set("orientryamount", orientryamount.subtract(retMap.get("sumrecretamount")));
                BigDecimal taxamount = invoiceRelated.expenseEntry.getBigDecimal("taxamount");
                invoiceRelated.expenseEntry.set("taxamount", taxamount.subtract(retMap.get("sumrecrettax")));
                BigDecimal price = invoiceRelated.expenseEntry.getBigDecimal("price");
                // price falls by the tax-excluded return amount and curprice by its local-currency
                // form, the same amounts used for orientryamount.
                invoiceRelated.expenseEntry.set("price", price.subtract(retMap.get("sumrecretamount")));
                BigDecimal curprice = invoiceRelated.expenseEntry.getBigDecimal("curprice");
                invoiceRelated.expenseEntry.set("curprice", curprice.subtract(retMap.get("sumrecretlocamount")));
                BigDecimal approvetax = invoiceRelated.expenseEntry.getBigDecimal("approvetax");
                invoiceRelated.expenseEntry.set("approvetax", approvetax.subtract(retMap.get("sumrecrettax")));
            }
        }));
        // All four header amounts get the same reduced total.
        erPublicReimburseDyn.set("reimburseamount", approveamount[0]);
        erPublicReimburseDyn.set("approveamount", approveamount[0]);
        erPublicReimburseDyn.set("payamount", approveamount[0]);
        erPublicReimburseDyn.set("notpayamount", approveamount[0]);

        DynamicObjectCollection erEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
        // The collection is cleared and refilled from the records, so surviving lines keep their
        // changed objects and lines at zero or below drop out.
        erEntryCol.clear();
        Collection<PurInvoiceRelateErpublicReimburse> invoiceRelateds = expenseEntryIdInvoiceRelatedMap.values();
        for (PurInvoiceRelateErpublicReimburse invoiceRelated : invoiceRelateds) {
            if (invoiceRelated.expenseEntry != null && invoiceRelated.expenseEntry.getBigDecimal("expenseamount").compareTo(BigDecimal.ZERO) > 0) {
                erEntryCol.add(invoiceRelated.expenseEntry);
            }
        }
        // The bill is deleted before the exception, so the caller gets an error and no bill is
        // left behind.
        if (erEntryCol.isEmpty()) {
            rollback();
            throw new KDBizException(ResManager.loadKDString("关联收货行已全部退货，无法生成对公报销单。", "PurInvoiceRelateErpublicReimburse_0", "scm-pur-mservice", new Object[0]));
        }
    }

    /**
     * Sums returned quantities per receipt entry from return receipts (isreturn true, matched on
     * srcentryid) and derives five return amounts for each entry. Only entries with at least one
     * return row appear as keys.
     */
    private Map<String, Map<String, BigDecimal>> queryReceiptEntryIdToFiledMap() {
        Set<String> purReceiptEntryIdSet = new HashSet<>(expenseEntryIdInvoiceRelatedMap.size());
        expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> purReceiptEntryIdSet.add(invoiceRelated.purReceiptEntryId));
        QFilter filter = new QFilter("materialentry.srcentryid", QCP.in, purReceiptEntryIdSet)
                .and("isreturn", QCP.equals, true);
        String selectFields = "isreturn,id,loccurr.id,curr.id,purorg.id,materialentry.srcentryid,materialentry.qty,materialentry.taxprice,materialentry.price";
        Map<String, Map<String, BigDecimal>> purReceiptEntryIdRetMap = new HashMap<>(purReceiptEntryIdSet.size());
        Map<String, BigDecimal> receiptEntryIdExChangeRateMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(PurInvoiceRelateErpublicReimburse.class.getName(), "pur_receipt_return", selectFields, new QFilter[]{filter}, null)) {
            ds.forEach(row -> {
                String receiptEntryId = row.getString("materialentry.srcentryid");
                // putIfAbsent creates the per-entry map on the first return row only, so later
                // rows add into the same map.
                purReceiptEntryIdRetMap.putIfAbsent(receiptEntryId, new HashMap<>(16));
                Map<String, BigDecimal> filedToValueMap = purReceiptEntryIdRetMap.get(receiptEntryId);
                BigDecimal qty = row.getBigDecimal("materialentry.qty");
                BigDecimal alreadyQty = filedToValueMap.get("qty");
                if (alreadyQty != null) {
                    qty = qty.add(alreadyQty);
                }
                filedToValueMap.put("qty", qty);

                // The exchange rate is looked up once per receipt entry, from the first return
                // row's local currency, currency and purchasing org.
                BigDecimal exChangeRate = receiptEntryIdExChangeRateMap.get(receiptEntryId);
                if (exChangeRate == null) {
                    exChangeRate = ExchangeHelper.getExChangeRateByOrg(row.getLong("loccurr.id"), row.getLong("curr.id"), row.getLong("purorg.id"));
                    receiptEntryIdExChangeRateMap.putIfAbsent(receiptEntryId, exChangeRate);
                }
                // taxprice and price are overwritten by each row, so the last row's prices apply
                // to the summed quantity.
                BigDecimal taxprice = row.getBigDecimal("materialentry.taxprice");
                filedToValueMap.put("taxprice", taxprice);
                BigDecimal price = row.getBigDecimal("materialentry.price");
                filedToValueMap.put("price", price);
            });
        }

        // 计算退货的各类金额
        for (Map.Entry<String, Map<String, BigDecimal>> entry : purReceiptEntryIdRetMap.entrySet()) {
            String receiptEntryId = entry.getKey();
            Map<String, BigDecimal> filedToValueMap = entry.getValue();
            BigDecimal exChangeRate = receiptEntryIdExChangeRateMap.get(receiptEntryId);
            // For example, rows with qty 2 and 3 give qty 5. At taxprice 11.3, price 10 and rate 1
            // this gives sumrecrettaxamount 56.5, sumrecretamount 50 and sumrecrettax 6.5.
            BigDecimal qty = filedToValueMap.get("qty");
            BigDecimal taxprice = filedToValueMap.get("taxprice");
            BigDecimal price = filedToValueMap.get("price");
            // 含税金额及本位币含税金额
            BigDecimal sumrecrettaxamount = taxprice.multiply(qty);
            filedToValueMap.putIfAbsent("sumrecrettaxamount", sumrecrettaxamount);
            BigDecimal sumrecretloctaxamount = sumrecrettaxamount.multiply(exChangeRate);
            filedToValueMap.putIfAbsent("sumrecretloctaxamount", sumrecretloctaxamount);
            // 无税金额及本位币无税金额
            BigDecimal sumrecretamount = price.multiply(qty);
            filedToValueMap.putIfAbsent("sumrecretamount", sumrecretamount);
            BigDecimal sumrecretlocamount = sumrecretamount.multiply(exChangeRate);
            filedToValueMap.putIfAbsent("sumrecretlocamount", sumrecretlocamount);
            // 税额
            BigDecimal sumrecrettax = sumrecrettaxamount.subtract(sumrecretamount);
            filedToValueMap.putIfAbsent("sumrecrettax", sumrecrettax);
        }
        log.info("purReceiptEntryIdRetMap:" + purReceiptEntryIdRetMap);
        return purReceiptEntryIdRetMap;
    }

    /**
     * 回滚
     */
    private void rollback() {
        // Deletes the bill by its primary key, passing the same option variables as the save.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationServiceHelper.executeOperate("delete", ER_PUBLICREIMBURSEBILL, new Object[]{this.erPublicReimburseDyn.getPkValue()}, option);
    }

    /**
     * Turns each line whose receipt entry has a return receipt into a negative line and recomputes
     * the header as the signed sum of currexpenseamount. Unlike recalForReceiptReturnEc, this
     * matches returns on materialentry.id rather than srcentryid and removes no line.
     */
    private void recalForReceiptReturn() {
        Set<Long> purReceiptEntryIdSet = new HashSet<>(expenseEntryIdInvoiceRelatedMap.size());
        // Long.parseLong throws NumberFormatException for a non-numeric receipt entry id.
        expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> purReceiptEntryIdSet.add(Long.parseLong(invoiceRelated.purReceiptEntryId)));
        QFilter filter = new QFilter("materialentry.id", QCP.in, purReceiptEntryIdSet)
                .and("isreturn", QCP.equals, true);
        String selectFields = "materialentry.id";
        DynamicObjectCollection returnOrderRows = QueryServiceHelper.query("pur_receipt_return", selectFields, new QFilter[]{filter});
        Set<String> returnOrderEntryIds = returnOrderRows.stream()
                .map(row -> row.getString("materialentry.id"))
                .collect(Collectors.toSet());
        // 计算新的金额
        BigDecimal approveamount = BigDecimal.ZERO;

        for (Map.Entry<String, PurInvoiceRelateErpublicReimburse> invoiceRelatedEntry : expenseEntryIdInvoiceRelatedMap.entrySet()) {
            PurInvoiceRelateErpublicReimburse invoiceRelated = invoiceRelatedEntry.getValue();
            String purReceiptEntryId = invoiceRelated.purReceiptEntryId;
            // 退货
            if (returnOrderEntryIds.contains(purReceiptEntryId)) {
                BigDecimal expenseamount = invoiceRelated.expenseEntry.getBigDecimal("expenseamount");
                invoiceRelated.expenseEntry.set("expenseamount", expenseamount.negate());
                BigDecimal currexpenseamount = invoiceRelated.expenseEntry.getBigDecimal("currexpenseamount");
                invoiceRelated.expenseEntry.set("currexpenseamount", currexpenseamount.negate());
                BigDecimal expeapproveamount = invoiceRelated.expenseEntry.getBigDecimal("expeapproveamount");
                invoiceRelated.expenseEntry.set("expeapproveamount", expeapproveamount.negate());
                BigDecimal expeapprovecurramount = invoiceRelated.expenseEntry.getBigDecimal("expeapprovecurramount");
                invoiceRelated.expenseEntry.set("expeapprovecurramount", expeapprovecurramount.negate());
                BigDecimal orientryamount = invoiceRelated.expenseEntry.getBigDecimal("orientryamount");
                invoiceRelated.expenseEntry.set("orientryamount", orientryamount.negate());
                BigDecimal taxamount = expenseamount.negate().subtract(orientryamount.negate());
                invoiceRelated.expenseEntry.set("taxamount", taxamount);
                invoiceRelated.expenseEntry.set("approvetax", taxamount);
                // Subtracting the original currexpenseamount adds the negated value. For example,
                // a line of 100 and a returned line of 30 give 70.
                approveamount = approveamount.subtract(currexpenseamount);
            } else {
                BigDecimal currexpenseamount = invoiceRelated.expenseEntry.getBigDecimal("currexpenseamount");
                approveamount = approveamount.add(currexpenseamount);
            }
        }

        // All four header amounts get the same signed total.
        erPublicReimburseDyn.set("reimburseamount", approveamount);
        erPublicReimburseDyn.set("approveamount", approveamount);
        erPublicReimburseDyn.set("payamount", approveamount);
        erPublicReimburseDyn.set("notpayamount", approveamount);
    }

    /**
     * 处理付款信息
     */
    private void handleAccountEntry() {
        DynamicObjectCollection accountEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("accountentry");
        // The header approved amount is read as it stands; this method does not recompute it.
        BigDecimal approveAmount = erPublicReimburseDyn.getBigDecimal("approveamount");
        BigDecimal expenseAmount = BigDecimal.ZERO;
        // Sums expenseamount over all records; every record made by the constructor has its
        // expenseEntry set.
        for (PurInvoiceRelateErpublicReimburse purInvoiceRelateErpublicReimburse : expenseEntryIdInvoiceRelatedMap.values()) {
            if (purInvoiceRelateErpublicReimburse.expenseEntry != null) {
                expenseAmount = expenseAmount.add(purInvoiceRelateErpublicReimburse.expenseEntry.getBigDecimal("expenseamount"));
            }
        }
        // With no account row nothing is written.
        if (!accountEntryCol.isEmpty()) {
            DynamicObject accountEntry = accountEntryCol.get(0);
            // Original-currency fields take the summed expenseamount of the lines and the others
            // take the header approved amount, which is in the local currency.
            accountEntry.set("orireceiveamount", expenseAmount);
            accountEntry.set("receiveamount", approveAmount);
            accountEntry.set("accnotpayamount", approveAmount);
            accountEntry.set("oriaccnotpayamount", expenseAmount);
            // 对公供应商银行账号
            String payeraccount = accountEntry.getString("payeraccount");
            // Masks the account as its first four characters, six asterisks and its last five. For
            // example, 1234567890123 becomes 1234******90123; a value of five characters keeps all
            // five at the end.
            if (StringUtils.isNotBlank(payeraccount) && payeraccount.length() > 4) {
                String payeraccount01 = payeraccount.substring(0, 4) + "******" + payeraccount.substring(payeraccount.length() - 5);
                accountEntry.set("payeraccount01", payeraccount01);
            }
            // Clearing and re-adding the first row removes every other account row.
            accountEntryCol.clear();
            accountEntryCol.add(accountEntry);
        }
    }

    /**
     * 处理发票信息
     */
    private void handleErInvoiceEntry() {
        // Fills the tax-rate percentage on each invoice row a record points to; rows no record
        // points to keep their value.
        DynamicObjectCollection erInvoiceEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject erInvoiceEntry : erInvoiceEntryCol) {
            for (PurInvoiceRelateErpublicReimburse purInvoiceRelateErpublicReimburse : expenseEntryIdInvoiceRelatedMap.values()) {
                // If several records point to one row, each writes the same row and the last one
                // wins.
                if (erInvoiceEntry.getString("id").equals(purInvoiceRelateErpublicReimburse.invoiceEntryId)) {
                    // A zero invoice amount skips the row, so the divide is never by zero.
                    if (BigDecimal.ZERO.compareTo(purInvoiceRelateErpublicReimburse.invoiceAmount) != 0) {
                        // divide with only a rounding mode keeps invoiceTax's scale. For example,
                        // tax 13.00 over amount 100.00 gives 0.13, times 100 gives "13.00".
                        erInvoiceEntry.set("alltaxrate", purInvoiceRelateErpublicReimburse.invoiceTax.divide(purInvoiceRelateErpublicReimburse.invoiceAmount, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).toPlainString());
                    }
                }
            }
        }
    }

    /**
     * Copies each record's invoice type, code and number onto its expense line, adds one
     * invoiceandexpense link row per record, then saves the bill.
     */
    private void processInvoiceAndExpenseEntry(DynamicObject erPublicReimburseDyn) {
        Objects.requireNonNull(erPublicReimburseDyn);
        DynamicObjectCollection invoiceAndExpenseEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceandexpense");
        DynamicObjectCollection expenseEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("expenseentryentity");
        // 关联费用行
        for (DynamicObject expEntry : expenseEntryCol) {
            expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
                // Expense lines without a record in the map keep their values.
                if (expEntry.getString("id").equals(expEntryId)) {
                    expEntry.set("invoicetypeitem", invoiceRelated.invoiceType);
                    expEntry.set("invoicelink", invoiceRelated.invoiceCode);
                    expEntry.set("invoiceno_entry", invoiceRelated.invoiceNo);
                }
            });
        }
        // invoiceentryid stays null for records whose invoice number matched no invoice row.
        expenseEntryIdInvoiceRelatedMap.forEach((expEntryId, invoiceRelated) -> {
            DynamicObject invoiceAndExpense = new DynamicObject(invoiceAndExpenseEntryCol.getDynamicObjectType());
            invoiceAndExpense.set("expenseentryid", expEntryId);
            invoiceAndExpense.set("invoiceentryid", invoiceRelated.invoiceEntryId);
            invoiceAndExpenseEntryCol.add(invoiceAndExpense);
        });
        // This save is what makes related() persist the bill; a failure throws KDBizException.
        saveErPublicReimburseBill(erPublicReimburseDyn);
    }

    private OperationResult saveErPublicReimburseBill(DynamicObject erPublicReimburseDyn) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", ER_PUBLICREIMBURSEBILL,
                new DynamicObject[]{erPublicReimburseDyn}, option);
        // A failed save is logged as a warning and thrown, so callers do not go on after it.
        if (!operationResult.isSuccess()) {
            // All error and validation messages are joined into one text, used for both the log
            // and the exception.
            String errorInfo = "保存对公报销单失败：" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            log.warn(errorInfo);
            throw new KDBizException(errorInfo);
        }
        return operationResult;
    }

    /**
     * Appends one new invoice row per purchase invoice row to the bill in memory and maps the
     * invoice type number to an er_invoicetype id; nothing is saved here.
     */
    private void insertErInvoiceEntry(DynamicObjectCollection purInvoiceCol, DynamicObject erPublicReimburseDyn) {
        DynamicObjectCollection erInvoiceEntryCol = erPublicReimburseDyn.getDynamicObjectCollection("invoiceentry");
        // One generated id per purchase invoice row, taken in row order through index.
        long[] pks = DBServiceHelper.genLongIds("t_er_pubinvoiceandexpense", purInvoiceCol.size());
        int index = 0;
        // invaddr is written only when the invoice row type defines that property, so the copy
        // also works with types that lack it.
        boolean isHasInvAddr = erInvoiceEntryCol.getDynamicObjectType().getProperties().containsKey("invaddr");
        Map<String, Long> invoiceTypeNumber2InvoiceTypeIdMap = new HashMap<>(8);
        // 查询发票类型ID
        Set<String> invoiceTypeNumberSet = new HashSet<>(8);
        for (DynamicObject purInvoiceEntry : purInvoiceCol) {
            invoiceTypeNumberSet.add(purInvoiceEntry.getString("entryentity.invoicetype.number"));
        }
        // A number with no er_invoicetype record gives a null invoicetypeid_id.
        DynamicObjectCollection erInvoicetypes = QueryServiceHelper.query("er_invoicetype", "id,number", new QFilter[]{new QFilter("number", QCP.in, invoiceTypeNumberSet)});
        for (DynamicObject erInvoicetype : erInvoicetypes) {
            invoiceTypeNumber2InvoiceTypeIdMap.put(erInvoicetype.getString("number"), erInvoicetype.getLong("id"));
        }
        for (DynamicObject purInvoiceEntry : purInvoiceCol) {
            DynamicObject erInvoiceEntry = new DynamicObject(erInvoiceEntryCol.getDynamicObjectType());
            erInvoiceEntry.set("id", pks[index++]);
            erInvoiceEntry.set("invoicetype", purInvoiceEntry.getString("entryentity.invoicetype.number"));
            erInvoiceEntry.set("invoicetypeid_id", invoiceTypeNumber2InvoiceTypeIdMap.get(purInvoiceEntry.getString("entryentity.invoicetype.number")));
            String invcode = purInvoiceEntry.getString("entryentity.invcode");
            // A blank invoice code is stored as a single hyphen.
            if (StringUtils.isBlank(invcode)) {
                invcode = "-";
            }
            erInvoiceEntry.set("invoicecode", invcode);
            erInvoiceEntry.set("invoiceno", purInvoiceEntry.getString("entryentity.invno"));
            erInvoiceEntry.set("serialno", purInvoiceEntry.getString("entryentity.invserialnum"));
            erInvoiceEntry.set("invoicedate", purInvoiceEntry.getDate("entryentity.invdate"));
            // The amounts are read as strings and set into the row fields unchanged.
            erInvoiceEntry.set("totalamount", purInvoiceEntry.getString("entryentity.invamount"));
            erInvoiceEntry.set("taxamount_invoice", purInvoiceEntry.getString("entryentity.invtax"));
            erInvoiceEntry.set("invoicenotaxamount", purInvoiceEntry.getString("entryentity.invoiceamount"));
            erInvoiceEntry.set("invoicefrom", "5");
            erInvoiceEntry.set("count", BigDecimal.ONE);
            erInvoiceEntry.set("buyerorgname", purInvoiceEntry.getString("entryentity.reccompany"));
            erInvoiceEntry.set("buyertaxno", purInvoiceEntry.getString("invorg.ftaxregnum"));
            String invremark = purInvoiceEntry.getString("entryentity.invremark");
            // Remarks longer than 255 characters keep only their first 255; null stays null.
            erInvoiceEntry.set("remark_invoice", (invremark != null && invremark.length() > 255) ? invremark.substring(0, 255) : invremark);
            if (isHasInvAddr) {
                erInvoiceEntry.set("invaddr", purInvoiceEntry.getString("entryentity.invaddr"));
            }
            erInvoiceEntryCol.add(erInvoiceEntry);
        }
    }

    /**
     * Returns the audited purchase invoice rows linked to the given receipt entries, one row per
     * invoice number. An empty or null set returns an empty collection without a query.
     */
    private DynamicObjectCollection queryRelatedPurInvoice(Set<String> purReceiptEntryIdSet) {
        if (purReceiptEntryIdSet == null || purReceiptEntryIdSet.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // 发票类型、发票代码、发票号、价税合计、税额、不含税金额、开票日期、地址、备注、发票序列号、收票企业名称、税号
        String selectField = "entryentity.invoicetype.id," +
                "entryentity.invoicetype.number," +
                "entryentity.invcode," +
                "entryentity.invno," +
                "entryentity.invamount," +
                "entryentity.invtax," +
                "entryentity.invoiceamount," +
                "entryentity.invdate," +
                "entryentity.invaddr," +
                "entryentity.invremark," +
                "entryentity.invserialnum," +
                "entryentity.reccompany," +
                "invorg.ftaxregnum";
        Set<String> invNoSet = new HashSet<>(purReceiptEntryIdSet.size());
        // 查询关联的发票，按发票号去重
        QFilter qFilter = new QFilter("entryentity1.srcentryid1", QCP.in, purReceiptEntryIdSet);
        // Only invoices in the audited status (BillStatusEnum.AUDIT) are copied into the bill.
        qFilter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal());
        DynamicObjectCollection res = QueryServiceHelper.query("pur_invoice", selectField, qFilter.toArray());
        // Keeps only the first row per invoice number. Because a HashSet accepts null once, later
        // rows with a null number are dropped too.
        res.removeIf(purInvoiceEntry -> !invNoSet.add(purInvoiceEntry.getString("entryentity.invno")));
        return res;
    }

    /**
     * Reads the invoice code, number, amount and tax of the given orders from the entity whose key
     * the platform supplied.
     */
    private DynamicObjectCollection queryEcOrderDynCol(Set<Long> ecOrderPkSet, String ecEntityKey) {
        return QueryServiceHelper.query(ecEntityKey, "id,invoicecode,invoiceid,invoiceamount,invoicetax", new QFilter[]{new QFilter("id", QCP.in, ecOrderPkSet)});
    }

    /**
     * Finds purchase invoice rows by PO entry id with no bill-status filter, giving each row's
     * e-commerce order id and invoice type number.
     */
    private DynamicObjectCollection queryPurInvoiceEntry(Set<String> purOrderEntryIdSet) {
        return QueryServiceHelper.query("pur_invoice",
                "entryentity.invoicetype.id,entryentity.invoicetype.number,supplier.id,entryentity1.ecorder,entryentity1.poentryid1,entryentity1.id,entryentity.id,id",
                new QFilter[]{new QFilter("entryentity1.poentryid1", QCP.in, purOrderEntryIdSet)});

    }

    /**
     * Maps receipt entry ids to PO entry ids by filtering on the material entry's primary key.
     */
    private DynamicObjectCollection queryPurReceiptEntry(Set<Long> purReceiptEntryIdSet) {
        return QueryServiceHelper.query("pur_receipt", "id,materialentry.id,materialentry.poentryid", new QFilter[]{new QFilter("materialentry", QCP.in, purReceiptEntryIdSet)});
    }

    /**
     * Undoes the write-back for deleted bills. It clears isentrypay, entrypaytype and
     * entrypaybillno on purchase invoice rows whose entrypaytype is 2 and whose bill number is in
     * the list, the values writeBackPurInvByPoentryIdErBillNoMap sets.
     */
    public void writeBackPurInvAfterDelErPublicReimburse(List<String> erBillnos) {
        String selectFields = "billno,entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno";
        DynamicObject[] purInvoiceDyns = BusinessDataServiceHelper.load("pur_invoice", selectFields,
                new QFilter[]{new QFilter("entryentity1.entrypaytype", QCP.equals, "2").and("entryentity1.entrypaybillno", QCP.in, erBillnos)}, null);
        List<String> billNos = new ArrayList<>(purInvoiceDyns.length);
        // With no matching invoice, nothing is logged or saved.
        if (purInvoiceDyns.length > 0) {
            for (DynamicObject purInvoiceDyn : purInvoiceDyns) {
                DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection("entryentity1");
                // Only the entryentity1 rows carrying a deleted bill number are cleared.
                for (DynamicObject entry : entryCol) {
                    if (!erBillnos.contains(entry.getString("entrypaybillno"))) {
                        continue;
                    }
                    entry.set("isentrypay", "");
                    entry.set("entrypaytype", "");
                    entry.set("entrypaybillno", "");
                }
                // Each loaded invoice's number is collected for the log.
                billNos.add(purInvoiceDyn.getString("billno"));
            }
            log.info("对公报销单" + erBillnos + "删除反写发票签收单：" + billNos);
            // All loaded invoices are saved together through the store-data helper.
            SRMStoreDataTraceHelper.saveStoreData(purInvoiceDyns);
        }
    }

    /**
     * For the given bills, maps each expense line sourced from pur_receipt as receipt entry id to
     * bill number, then flags the matching purchase invoice rows.
     */
    public void writeBackPurInvAfterSaveErPublicReimburse(List<Long> erPks) {
        Map<String, String> receiptEntryIdErBillNoMap = new HashMap<>(32);
        try (DataSet erDs = QueryServiceHelper.queryDataSet(
                PurInvoiceRelateErpublicReimburse.class.getName(),
                ER_PUBLICREIMBURSEBILL,
                "billno,expenseentryentity.wbsrcbillid,expenseentryentity.wbsrcentryid",
                new QFilter[]{new QFilter("id", QCP.in, erPks).and("expenseentryentity.wbsrcbilltype", QCP.equals, "pur_receipt")},
                null)) {
            // If lines of two bills share a receipt entry, the row read last sets the bill number.
            erDs.forEach(row -> receiptEntryIdErBillNoMap.put(row.getString("expenseentryentity.wbsrcentryid"), row.getString("billno")));
        }
        log.info("反写数据receiptEntryIdErBillnoMap：" + receiptEntryIdErBillNoMap);
        if (receiptEntryIdErBillNoMap.isEmpty()) {
            return;
        }
        writeBackPurInvByPoentryIdErBillNoMap(receiptEntryIdErBillNoMap);
    }

    /**
     * Keys are receipt entry ids compared with srcentryid1, and values are bill numbers. Only
     * invoices with cfmstatus B are loaded.
     */
    public void writeBackPurInvByPoentryIdErBillNoMap(Map<String, String> purReceiptIdErBillNoMap) {
        log.info("反写数据purReceiptIdErBillNoMap：" + purReceiptIdErBillNoMap);
        if (purReceiptIdErBillNoMap.isEmpty()) {
            return;
        }
        String selectFields = "entryentity1.isentrypay,entryentity1.entrypaytype,entryentity1.entrypaybillno,entryentity1.srcentryid1";
        DynamicObject[] purInvoiceDyns = BusinessDataServiceHelper.load("pur_invoice", selectFields,
                new QFilter[]{new QFilter("cfmstatus", QCP.equals, "B").and("entryentity1.srcentryid1", QCP.in, purReceiptIdErBillNoMap.keySet())}, null);
        if (purInvoiceDyns.length > 0) {
            for (DynamicObject purInvoiceDyn : purInvoiceDyns) {
                DynamicObjectCollection entryCol = purInvoiceDyn.getDynamicObjectCollection("entryentity1");
                for (DynamicObject entry : entryCol) {
                    // Only the rows whose srcentryid1 is a key are flagged; the other rows of a
                    // matched invoice keep their values.
                    if (!purReceiptIdErBillNoMap.containsKey(entry.getString("srcentryid1"))) {
                        continue;
                    }
                    // Sets the flags that writeBackPurInvAfterDelErPublicReimburse later clears:
                    // isentrypay 1, entrypaytype 2 and the bill number mapped to this receipt
                    // entry.
                    entry.set("isentrypay", "1");
                    entry.set("entrypaytype", "2");
                    entry.set("entrypaybillno", purReceiptIdErBillNoMap.get(entry.getString("srcentryid1")));
                }
            }
            // All loaded invoices are saved in one call, including those whose rows stayed
            // unchanged.
            SRMStoreDataTraceHelper.saveStoreData(purInvoiceDyns);
        }
    }
}
