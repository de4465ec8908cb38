package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Stand-in for the scm supply-chain helper: attachment copies between bills and the quantity
 * write-back of receipts and stock-ins to the purchase orders.
 * <p>
 * Attachments are bos_attachment rows (id, entity: the bill's entity, billid: the bill's id, panel:
 * the attachment panel, name, url, ...); a copy is a new row with all values but the id, on the
 * target bill and panel.
 */
public class ScmcUtil {
    private static final String ATTACHMENT = "bos_attachment";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * Writes the entry quantities (qty, baseqty) of receipts (pur_receipt) or stock-ins
     * (pur_instock) back to the purchase order entries with the same poentryid: the order fields
     * sumrecqty/sumrecbaseqty or suminstockqty/suminstockbaseqty. "audit" adds the quantities and
     * "delete" takes them off again; other bills or operations change nothing.
     */
    public static void writeBackData(DynamicObject[] bills, String operation) {
        if (bills == null || bills.length == 0) {
            return;
        }
        String entity = bills[0].getDynamicObjectType().getName();
        String prefix = "pur_receipt".equals(entity) ? "sumrec" : "pur_instock".equals(entity) ? "suminstock" : null;
        BigDecimal sign = "audit".equals(operation) ? BigDecimal.ONE : "delete".equals(operation) ? BigDecimal.ONE.negate() : null;
        if (prefix == null || sign == null) {
            return;
        }
        Map<String, BigDecimal[]> qtyByPoEntryId = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                String poEntryId = entry.getString("poentryid");
                if (!poEntryId.isEmpty() && !"0".equals(poEntryId)) {
                    BigDecimal[] qty = qtyByPoEntryId.computeIfAbsent(poEntryId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    qty[0] = qty[0].add(entry.getBigDecimal("qty"));
                    qty[1] = qty[1].add(entry.getBigDecimal("baseqty"));
                }
            }
        }
        if (qtyByPoEntryId.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order", "id,materialentry.poentryid",
                new QFilter[]{new QFilter("materialentry.poentryid", "in", qtyByPoEntryId.keySet())});
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("materialentry")) {
                BigDecimal[] qty = qtyByPoEntryId.get(entry.getString("poentryid"));
                if (qty != null) {
                    entry.set(prefix + "qty", entry.getBigDecimal(prefix + "qty").add(qty[0].multiply(sign)));
                    entry.set(prefix + "baseqty", entry.getBigDecimal(prefix + "baseqty").add(qty[1].multiply(sign)));
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(orders);
    }

    /**
     * Copies the attachments of each source bill (by id) in its panel to the target bills whose
     * bill numbers are listed for it, into their panel.
     */
    public static void copyAttrmentRefToTarget(String srcEntity, String targetEntity, Map<Long, List<String>> srcIdToTargetBillnos,
                                               String srcPanel, String targetPanel) {
        List<DynamicObject> copies = new ArrayList<>();
        for (Map.Entry<Long, List<String>> entry : srcIdToTargetBillnos.entrySet()) {
            Set<Long> targetIds = new HashSet<>();
            for (DynamicObject target : QueryServiceHelper.query(targetEntity, "id",
                    new QFilter[]{new QFilter("billno", "in", entry.getValue())})) {
                targetIds.add(target.getLong("id"));
            }
            for (Long targetId : targetIds) {
                copies.addAll(copies(srcEntity, entry.getKey(), srcPanel, targetEntity, targetId, targetPanel));
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(copies.toArray(new DynamicObject[0]));
    }

    /**
     * Copies the attachments of the source bills of the saved target bills (by the bill tracker)
     * to those target bills; both sides use the attachment panel.
     */
    public static void saveAttachmentPanelInfos(MainEntityType targetType, List<Object> savedIds, ConvertOperationResult result) {
        List<DynamicObject> copies = new ArrayList<>();
        for (Object savedId : savedIds) {
            Long targetId = Long.valueOf(savedId.toString());
            Map<String, HashSet<Long>> sources = BFTrackerServiceHelper.findSourceBills(targetType.getName(), new Long[]{targetId});
            for (Map.Entry<String, HashSet<Long>> source : sources.entrySet()) {
                for (Long sourceId : source.getValue()) {
                    copies.addAll(copies(source.getKey(), sourceId, ATTACHMENT_PANEL, targetType.getName(), targetId, ATTACHMENT_PANEL));
                }
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(copies.toArray(new DynamicObject[0]));
    }

    /** New, unsaved attachment rows: the source bill's attachments of the panel, put on the target. */
    private static List<DynamicObject> copies(String srcEntity, Long srcId, String srcPanel, String targetEntity, Long targetId,
                                              String targetPanel) {
        List<DynamicObject> copies = new ArrayList<>();
        DynamicObject[] attachments = BusinessDataServiceHelper.load(ATTACHMENT, "id",
                new QFilter("entity", "=", srcEntity).and("billid", "=", srcId).and("panel", "=", srcPanel).toArray());
        for (DynamicObject attachment : attachments) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            for (Map.Entry<String, Object> value : attachment.getValues().entrySet()) {
                if (!"id".equals(value.getKey())) {
                    copy.set(value.getKey(), value.getValue());
                }
            }
            copy.set("entity", targetEntity);
            copy.set("billid", targetId);
            copy.set("panel", targetPanel);
            copies.add(copy);
        }
        return copies;
    }
}
