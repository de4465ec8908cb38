package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;

/**
 * Stand-in for the platform's bill conversion (push). A push needs a rule for the source/target pair
 * (and the rule id when one is given). It makes one target bill per selected source bill, or, when
 * the rule names a splitBy entry field, one per value of that field among its selected rows: the header
 * fields of the same name are copied (not id, billno, billstatus, nor entries), and each selected
 * source entry row gives one target row in the rule's target entry with the fields of the same name.
 * The rule's field maps then set target fields from other source fields (e.g. a source row id).
 * The target bill and rows get their ids at once, and a tracker link is recorded per row. Custom
 * params are kept on the args only (there are no conversion plugins here).
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        // Unlike the platform's push, this stub records the tracker links as soon as it makes the
        // targets, even for bills that are never saved; the platform writes the links when the
        // target bill is saved.
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        ConvertRuleElement rule = findRule(source, target, args.getRuleId());
        Map<String, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            rowsByBill.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
        }
        if (rule == null) {
            String message = "No conversion rule from " + source + " to " + target
                    + (args.getRuleId() == null ? "" : " with id " + args.getRuleId());
            fail(result, message);
            for (List<ListSelectedRow> rows : rowsByBill.values()) {
                result.getBillReports().add(new SourceBillReport(rows.get(0).getPrimaryKeyValue(), message));
            }
            return result;
        }
        Store store = Store.get();
        for (Map.Entry<String, List<ListSelectedRow>> entry : rowsByBill.entrySet()) {
            DynamicObject sourceBill = store.find(source, entry.getKey());
            if (sourceBill == null) {
                String message = "Source bill " + entry.getKey() + " of " + source + " not found";
                fail(result, message);
                result.getBillReports().add(new SourceBillReport(entry.getValue().get(0).getPrimaryKeyValue(), message));
                continue;
            }
            for (List<DynamicObject> sourceRows : split(rule, selectedEntryRows(rule, sourceBill, entry.getValue()))) {
                result.getTargets().add(convert(rule, sourceBill, sourceRows));
            }
            result.getBillReports().add(new SourceBillReport(sourceBill.getPkValue(), ""));
        }
        return result;
    }

    /** Pushes, then saves the target bills and gives their ids in getTargetBillIds. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        for (DynamicObject bill : result.getTargets()) {
            // Each target is stored directly, with no save operation, validators or plugins,
            // whereas the platform's pushAndSave runs the target's save operation.
            Store.get().save(args.getTargetEntityNumber(), bill);
            result.getTargetBillIds().add(bill.getPkValue());
        }
        return result;
    }

    private static void fail(ConvertOperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(result.getMessage() == null ? message : result.getMessage() + "; " + message);
    }

    private static ConvertRuleElement findRule(String source, String target, String ruleId) {
        for (ConvertRuleElement rule : ConvertMetaServiceHelper.loadRules(source, target)) {
            if (ruleId == null || ruleId.equals(rule.getId())) {
                return rule;
            }
        }
        return null;
    }

    /** The selected rows in one group, or grouped by the value of the rule's splitBy field. */
    private static Collection<List<DynamicObject>> split(ConvertRuleElement rule, List<DynamicObject> sourceRows) {
        if (rule.getSplitBy() == null || sourceRows.isEmpty()) {
            return Collections.singletonList(sourceRows);
        }
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject sourceRow : sourceRows) {
            groups.computeIfAbsent(sourceRow.getString(rule.getSplitBy()), k -> new ArrayList<>()).add(sourceRow);
        }
        return groups.values();
    }

    private static DynamicObject convert(ConvertRuleElement rule, DynamicObject sourceBill, List<DynamicObject> sourceRows) {
        Store store = Store.get();
        String target = rule.getTargetEntityNumber();
        DynamicObject bill = new DynamicObject(store.type(target));
        bill.set("id", store.newId());
        copyFields(sourceBill, bill, "billno", "billstatus");
        bill.set("billno", store.nextNumber(target)); // the target's number rule, as the platform gives it
        mapFields(rule.getFields(), sourceBill, bill);
        String targetEntry = rule.getTargetEntryKey();
        if (targetEntry == null || sourceRows.isEmpty()) {
            store.addLink(rule.getSourceEntityNumber(), sourceBill.getPkValue(), null, target, bill.getPkValue(), null);
            return bill;
        }
        DynamicObjectCollection targetRows = bill.getDynamicObjectCollection(targetEntry);
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject row = new DynamicObject(targetRows.getDynamicObjectType());
            row.set("id", store.newId());
            copyFields(sourceRow, row);
            mapFields(rule.getEntryFields(), sourceRow, row);
            targetRows.add(row);
            store.addLink(rule.getSourceEntityNumber(), sourceBill.getPkValue(), sourceRow.getPkValue(),
                    target, bill.getPkValue(), row.getPkValue());
        }
        return bill;
    }

    /** The source entry rows selected; a row with no entry pk selects every row of the entry. */
    private static List<DynamicObject> selectedEntryRows(ConvertRuleElement rule, DynamicObject sourceBill, List<ListSelectedRow> rows) {
        List<DynamicObject> selected = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            String entryKey = row.getEntryEntityKey() != null ? row.getEntryEntityKey() : rule.getSourceEntryKey();
            if (entryKey == null || !(sourceBill.get(entryKey) instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject sourceRow : (DynamicObjectCollection) sourceBill.get(entryKey)) {
                boolean chosen = row.getEntryPrimaryKeyValue() == null
                        || String.valueOf(sourceRow.getPkValue()).equals(String.valueOf(row.getEntryPrimaryKeyValue()));
                if (chosen && !selected.contains(sourceRow)) {
                    selected.add(sourceRow);
                }
            }
        }
        return selected;
    }

    /** Copies the plain fields and references of the same name, not id, entries or the names skipped. */
    private static void copyFields(DynamicObject from, DynamicObject to, String... skipped) {
        for (Map.Entry<String, Object> field : from.getValues().entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            if ("id".equals(name) || java.util.Arrays.asList(skipped).contains(name) || value instanceof DynamicObjectCollection) {
                continue;
            }
            to.set(name, value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
        }
    }

    private static void mapFields(Map<String, String> fields, DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            Object value = from.get(field.getValue());
            to.set(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
        }
    }
}
