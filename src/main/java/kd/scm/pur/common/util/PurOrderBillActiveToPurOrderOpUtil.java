/*
 * Applies an activated order change to pur_order in three steps that a caller runs in turn.
 * getAvailableOrderS loads the audited orders, updatepurorder copies the change bill's header and
 * matching rows onto one of them, and updateOrderLogstatus recomputes its logistics status from
 * the received quantities. Copying goes by property name through copyFields, which skips KEEP
 * keys, entry collections, properties the target lacks and null values. Each of the two update
 * methods saves the order itself.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Applies an activated order change to the collaborative purchase order (pur_order): finds the
 * orders that may still be updated, copies the change bill's values onto an order and updates the
 * order's logistics status.
 */
public class PurOrderBillActiveToPurOrderOpUtil {
    private static final String PUR_ORDER = "pur_order";
    private static final String ENTRY = "materialentry";
    /** Keys and statuses that a change never copies onto the order. */
    private static final Set<String> KEEP = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "cfmstatus", "logstatus", "poentryid", "pobillid"));

    /**
     * The collaborative orders with these ids that may be updated, or null when there is none.
     * Updatable means audited (billstatus "C"): saved, submitted and closed ("D") orders are left
     * out. field names the property the caller will change, null when it changes the whole order.
     */
    public static DynamicObject[] getAvailableOrderS(List<Long> orderIds, String field) {
        // The extra field is added to the load so the caller can change it on the returned
        // objects; for example, field cfmstatus loads id,billno,billstatus,cfmstatus.
        String selectFields = field == null ? "id,billno,billstatus" : "id,billno,billstatus," + field;
        DynamicObject[] orders = BusinessDataServiceHelper.load(PUR_ORDER, selectFields,
                new QFilter[]{new QFilter("id", "in", orderIds), new QFilter("billstatus", "=", "C")});
        if (orders == null || orders.length == 0) {
            return null;
        }
        if (field == null) {
            // The caller changes the whole order, rows included, so the orders are loaded whole.
            Object[] pks = Arrays.stream(orders).map(DynamicObject::getPkValue).toArray();
            // Loading by the full entity type reads every property and every row, which
            // updatepurorder needs in order to match entries.
            return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(PUR_ORDER));
        }
        return orders;
    }

    /**
     * Copies the change bill onto the order and saves the order: the header fields, and for each
     * materialentry row of the change bill the fields of the order row with the same poentryid.
     * Only fields that the order entity (or entry) knows are copied; ids, numbers and statuses stay.
     */
    public static void updatepurorder(DynamicObject changeBill, DynamicObject order) {
        copyFields(changeBill, order);
        DynamicObjectCollection orderEntries = order.getDynamicObjectCollection(ENTRY);
        // Each change row is compared with every order row. A change row with an empty poentryid
        // matches none, and when several change rows match one order row, later rows overwrite the
        // values set by earlier ones.
        for (DynamicObject changeEntry : changeBill.getDynamicObjectCollection(ENTRY)) {
            String poEntryId = changeEntry.getString("poentryid");
            for (DynamicObject orderEntry : orderEntries) {
                if (!poEntryId.isEmpty() && poEntryId.equals(orderEntry.getString("poentryid"))) {
                    copyFields(changeEntry, orderEntry);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
    }

    private static void copyFields(DynamicObject from, DynamicObject to) {
        // Only the target type's property names are needed, to skip fields that the order or entry
        // does not have.
        Map<String, Object> toProperties = to.getDynamicObjectType().getProperties();
        for (Map.Entry<String, Object> property : from.getDynamicObjectType().getProperties().entrySet()) {
            String name = property.getKey();
            // Entries (typed properties) are matched row by row in updatepurorder, never copied whole.
            if (KEEP.contains(name) || property.getValue() instanceof DynamicObjectType || !toProperties.containsKey(name)) {
                continue;
            }
            Object value = from.get(name);
            // A field the change bill leaves empty keeps the order's value.
            if (value == null) {
                continue;
            }
            to.set(name, value);
        }
    }

    /**
     * Sets the order's logistics status from its lines and saves it: "A" when no line has
     * received anything (sumrecqty), "C" when every line has received its qty, "B" otherwise.
     */
    public static void updateOrderLogstatus(DynamicObject order) {
        // Starts as nothing received and everything received, so an order with no rows gets A.
        boolean anyReceived = false;
        boolean allReceived = true;
        for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
            BigDecimal received = entry.getBigDecimal("sumrecqty");
            if (received.signum() > 0) {
                anyReceived = true;
            }
            if (received.compareTo(entry.getBigDecimal("qty")) < 0) {
                allReceived = false;
            }
        }
        // With two rows of qty 10 and 5, received 10 and 0 gives B, 10 and 5 gives C, and 0 and 0
        // gives A; a row received beyond its qty still counts as fully received.
        String logstatus = !anyReceived ? "A" : allReceived ? "C" : "B";
        order.set("logstatus", logstatus);
        SaveServiceHelper.save(new DynamicObject[]{order});
    }
}
