package kd.scm.common.util.billfieldmapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the scm bill field mapping between a source and a target bill: the mapped field
 * pairs and the select list that reads them from the source. In that select list each source field
 * is aliased "col0", "col1", ..., the source entry row id (when a source entry is configured) is
 * "srcentryid", and the source "billno" is always read.
 */
public class PbdBillColsMap {
    private final String srcBill;
    private final String targetBill;
    private final String srcEntry;
    // {source field, target field}
    private final List<String[]> cols = new ArrayList<>();

    PbdBillColsMap(String srcBill, String targetBill, String srcEntry) {
        this.srcBill = srcBill;
        this.targetBill = targetBill;
        this.srcEntry = srcEntry;
    }

    void addCol(String srcField, String targetField) {
        cols.add(new String[]{srcField, targetField});
    }

    String getSrcBill() {
        return srcBill;
    }

    List<String[]> getCols() {
        return cols;
    }

    public String getTargetBill() {
        return targetBill;
    }

    /** A new select list over the source bill. */
    public StringBuilder getSrcSelectField() {
        StringBuilder select = new StringBuilder("billno");
        if (srcEntry != null && !srcEntry.isEmpty()) {
            select.append(',').append(srcEntry).append(".id srcentryid");
        }
        for (int i = 0; i < cols.size(); i++) {
            select.append(',').append(cols.get(i)[0]).append(" col").append(i);
        }
        return select;
    }
}
