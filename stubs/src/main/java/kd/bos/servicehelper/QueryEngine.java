package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in machinery behind QueryServiceHelper and BusinessDataServiceHelper: walks field paths
 * over the stored bills. A path walks entries (nested ones too) and then references; a path that
 * ends on a reference gives its id, a path naming an entry gives the entry row's id. A bill is
 * spread into one flat row per combination of the rows of the entries the select list and the
 * filters name; filters are tested on each such row, so a filter on an entry path matches per entry
 * row, and rows that differ only in entries the select list does not name count once.
 */
final class QueryEngine {

    private QueryEngine() {
    }

    /** Flat rows keyed by alias, or by the path as written; in store order, or in id order. */
    static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, boolean byId) {
        List<String[]> selects = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                selects.add(new String[] {parts[0], parts[parts.length - 1]});
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        List<DynamicObject> bills = new ArrayList<>(Store.get().bills(entity));
        if (byId) {
            bills.sort(Comparator.comparing(DynamicObject::getPkValue, QueryEngine::compareIds));
        }
        for (DynamicObject bill : bills) {
            List<String> paths = filterPaths(filters);
            Set<String> selected = new LinkedHashSet<>();
            for (String[] select : selects) {
                paths.add(select[0]);
                selected.addAll(entries(bill, select[0]));
            }
            Set<List<Object>> seen = new HashSet<>();
            for (Map<String, DynamicObject> combo : combos(bill, paths)) {
                List<Object> selectedRows = new ArrayList<>();
                for (String entry : selected) {
                    selectedRows.add(combo.get(entry));
                }
                if (passes(bill, combo, filters) && seen.add(selectedRows)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] select : selects) {
                        row.getValues().put(select[1], value(bill, combo, select[0]));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The stored bills of the entity that have a flat row passing the filters (not copies). */
    static List<DynamicObject> bills(String entity, QFilter[] filters) {
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject bill : Store.get().bills(entity)) {
            for (Map<String, DynamicObject> combo : combos(bill, filterPaths(filters))) {
                if (passes(bill, combo, filters)) {
                    matched.add(bill);
                    break;
                }
            }
        }
        return matched;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.properties());
                }
            }
        }
        return paths;
    }

    private static boolean passes(DynamicObject bill, Map<String, DynamicObject> combo, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> value(bill, combo, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The entries a path walks, from the header down: e.g. "materialentry", "materialentry.subentryentity". */
    private static List<String> entries(DynamicObject bill, String path) {
        List<String> entries = new ArrayList<>();
        DynamicObjectType type = bill.getDynamicObjectType();
        String entry = null;
        for (String name : path.split("\\.")) {
            Object kind = type.getProperties().get(name);
            if (!(kind instanceof DynamicObjectType)) {
                break;
            }
            entry = entry == null ? name : entry + "." + name;
            entries.add(entry);
            type = (DynamicObjectType) kind;
        }
        return entries;
    }

    /** Each combination of one row of every entry the paths walk; parents come before their nested entries. */
    private static List<Map<String, DynamicObject>> combos(DynamicObject bill, List<String> paths) {
        List<String> needed = new ArrayList<>();
        for (String path : paths) {
            for (String entry : entries(bill, path)) {
                if (!needed.contains(entry)) {
                    needed.add(entry);
                }
            }
        }
        needed.sort(Comparator.comparingInt(entry -> entry.split("\\.").length));
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String entry : needed) {
            int dot = entry.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject parent = dot < 0 ? bill : combo.get(entry.substring(0, dot));
                Object rows = parent == null ? null : parent.getValues().get(entry.substring(dot + 1));
                // an entry without rows joins as one empty row, as an outer join does: the bill still gives a row
                List<DynamicObject> joined = rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()
                        ? (DynamicObjectCollection) rows : Arrays.asList((DynamicObject) null);
                for (DynamicObject row : joined) {
                    Map<String, DynamicObject> more = new HashMap<>(combo);
                    more.put(entry, row);
                    next.add(more);
                }
            }
            combos = next;
        }
        return combos;
    }

    /** The value of a path in one flat row of the bill. */
    private static Object value(DynamicObject bill, Map<String, DynamicObject> combo, String path) {
        List<String> entries = entries(bill, path);
        DynamicObject object = entries.isEmpty() ? bill : combo.get(entries.get(entries.size() - 1));
        if (object == null) {
            return null;
        }
        String[] names = path.split("\\.");
        if (entries.size() == names.length) {
            return object.getPkValue();
        }
        Object value = object;
        for (int i = entries.size(); i < names.length; i++) {
            if (!(value instanceof DynamicObject)) {
                // a reference given by its id alone
                return value != null && i == names.length - 1 && "id".equals(names[i]) ? value : null;
            }
            value = ((DynamicObject) value).getValues().get(names[i]);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static int compareIds(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
