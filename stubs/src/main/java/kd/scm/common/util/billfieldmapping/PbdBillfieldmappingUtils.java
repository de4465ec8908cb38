package kd.scm.common.util.billfieldmapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * Stand-in for the scm bill field mapping helper. Mappings are pbd_billfieldmapping rows: srcbill,
 * targetbill, enable, srcentry (the source entry key, optional) and the entry "entryentity" of
 * {srcfield, targetfield} pairs. A source field is a query path of the source bill; a target field
 * is a header field, or "ENTRY.field" for a field of the target entry. Source rows are matched to
 * target bills by billno and, for entry fields, to target entry rows by poentryid = the source entry
 * row id.
 */
public class PbdBillfieldmappingUtils {
    private static final Log log = LogFactory.getLog(PbdBillfieldmappingUtils.class);
    private static final String MODULE_LIST = "pur_modulelist";
    private static final String MODULE_LIST_ENTRY = "materialentry";

    /** The enabled mapping from the source to the target bill, or null when there is none. */
    public static PbdBillColsMap getEnableBFMBillObjs(String srcBill, String targetBill) {
        DynamicObject[] mappings = BusinessDataServiceHelper.load("pbd_billfieldmapping", "id",
                new QFilter("srcbill", "=", srcBill).and("targetbill", "=", targetBill).and("enable", "=", Boolean.TRUE).toArray());
        return mappings.length == 0 ? null : toColsMap(mappings[0]);
    }

    private static PbdBillColsMap toColsMap(DynamicObject mapping) {
        PbdBillColsMap colsMap = new PbdBillColsMap(mapping.getString("srcbill"), mapping.getString("targetbill"), mapping.getString("srcentry"));
        for (DynamicObject col : mapping.getDynamicObjectCollection("entryentity")) {
            colsMap.addCol(col.getString("srcfield"), col.getString("targetfield"));
        }
        return colsMap;
    }

    /**
     * Maps the source rows (read with the mapping's select list) onto the target bills with these
     * ids that have the same billno, and returns those bills unsaved. matchEntries true writes entry
     * fields onto the target entry rows whose poentryid is the source entry row id; false replaces
     * the target entry rows with one new row per source row.
     */
    public static List<DynamicObject> pushTargetBill(String entryKey, PbdBillColsMap colsMap, String targetBill,
                                                     DynamicObjectCollection sourceRows, List<Long> targetIds, boolean matchEntries) {
        List<DynamicObject> mapped = new ArrayList<>(8);
        DynamicObject[] targets = BusinessDataServiceHelper.load(targetBill, "id", new QFilter[]{new QFilter("id", "in", targetIds)});
        Map<String, List<DynamicObject>> rowsByBillno = byBillno(sourceRows);
        for (DynamicObject target : targets) {
            List<DynamicObject> rows = rowsByBillno.get(target.getString("billno"));
            if (rows != null) {
                apply(target, rows, colsMap, entryKey, matchEntries);
                mapped.add(target);
            }
        }
        return mapped;
    }

    /**
     * Pushes the manufacturing stock bills of these manufacturing order entry ids (all values of
     * the map) to the module list: the enabled mapping whose target is pur_modulelist names the
     * source bill, and its source field mapped to materialentry.mftorderentryid selects the source
     * rows. Each source bill gives the pur_modulelist bill with its billno (a new one when there is
     * none), its entries rebuilt from the source rows; the bills are saved.
     */
    public static void queryAndPushMftStock(Map<String, Set<Long>> orderEntryIdsMap) {
        Set<Long> orderEntryIds = new HashSet<>(16);
        if (orderEntryIdsMap != null) {
            for (Set<Long> ids : orderEntryIdsMap.values()) {
                orderEntryIds.addAll(ids);
            }
        }
        DynamicObject[] mappings = BusinessDataServiceHelper.load("pbd_billfieldmapping", "id",
                new QFilter("targetbill", "=", MODULE_LIST).and("enable", "=", Boolean.TRUE).toArray());
        if (orderEntryIds.isEmpty() || mappings.length == 0) {
            log.info("PbdBillfieldmappingUtils.queryAndPushMftStock: no order entry ids or no enabled mapping to " + MODULE_LIST);
            return;
        }
        PbdBillColsMap colsMap = toColsMap(mappings[0]);
        String filterField = null;
        for (String[] col : colsMap.getCols()) {
            if ((MODULE_LIST_ENTRY + ".mftorderentryid").equals(col[1])) {
                filterField = col[0];
            }
        }
        if (filterField == null) {
            log.info("PbdBillfieldmappingUtils.queryAndPushMftStock: the mapping has no source of materialentry.mftorderentryid");
            return;
        }
        DynamicObjectCollection sourceRows = QueryServiceHelper.query(colsMap.getSrcBill(), colsMap.getSrcSelectField().toString(),
                new QFilter[]{new QFilter(filterField, "in", orderEntryIds)});
        List<DynamicObject> moduleLists = new ArrayList<>(8);
        for (Map.Entry<String, List<DynamicObject>> rows : byBillno(sourceRows).entrySet()) {
            DynamicObject[] existing = BusinessDataServiceHelper.load(MODULE_LIST, "id",
                    new QFilter[]{new QFilter("billno", "=", rows.getKey())});
            DynamicObject moduleList = existing.length > 0 ? existing[0] : BusinessDataServiceHelper.newDynamicObject(MODULE_LIST);
            moduleList.set("billno", rows.getKey());
            apply(moduleList, rows.getValue(), colsMap, MODULE_LIST_ENTRY, false);
            moduleLists.add(moduleList);
        }
        SRMStoreDataTraceHelper.saveStoreData(moduleLists.toArray(new DynamicObject[0]));
    }

    private static Map<String, List<DynamicObject>> byBillno(List<DynamicObject> rows) {
        Map<String, List<DynamicObject>> byBillno = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            byBillno.computeIfAbsent(row.getString("billno"), k -> new ArrayList<>()).add(row);
        }
        return byBillno;
    }

    /** Header fields take the first row's values; entry fields go to matched or new entry rows. */
    private static void apply(DynamicObject target, List<DynamicObject> rows, PbdBillColsMap colsMap, String entryKey, boolean matchEntries) {
        String entryPrefix = entryKey + ".";
        List<String[]> cols = colsMap.getCols();
        DynamicObjectCollection entries = target.getDynamicObjectCollection(entryKey);
        if (!matchEntries) {
            entries.clear();
        }
        for (DynamicObject row : rows) {
            DynamicObject entryRow = null;
            if (matchEntries) {
                for (DynamicObject entry : entries) {
                    if (entry.getString("poentryid").equals(row.getString("srcentryid"))) {
                        entryRow = entry;
                    }
                }
            } else {
                entryRow = new DynamicObject(entries.getDynamicObjectType());
                entries.add(entryRow);
            }
            for (int i = 0; i < cols.size(); i++) {
                String targetField = cols.get(i)[1];
                Object value = row.get("col" + i);
                if (targetField.startsWith(entryPrefix)) {
                    if (entryRow != null) {
                        setValue(entryRow, targetField.substring(entryPrefix.length()), value);
                    }
                } else if (row == rows.get(0)) {
                    setValue(target, targetField, value);
                }
            }
        }
    }

    /** A reference field given an id keeps being a reference (set by "_id"). */
    private static void setValue(DynamicObject object, String field, Object value) {
        if (object.get(field) instanceof DynamicObject && !(value instanceof DynamicObject)) {
            object.set(field + "_id", value);
        } else {
            object.set(field, value);
        }
    }
}
