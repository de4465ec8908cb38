package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's conversion rule: a rule from a source entity to a target entity,
 * read from the data file's @rules, with the entry keys, the field maps (target field = source
 * field) beyond the fields of the same name, and the entry field that splits the target bills.
 */
public class ConvertRuleElement {
    private String id;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private String sourceEntryKey;
    private String targetEntryKey;
    private String splitBy;
    private Map<String, String> fields = new LinkedHashMap<>();
    private Map<String, String> entryFields = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }

    /** A source entry field: the selected rows of one source bill go to one target bill per value; null for one bill. */
    public String getSplitBy() {
        return splitBy;
    }

    public void setSplitBy(String splitBy) {
        this.splitBy = splitBy;
    }

    /** Header fields set from other source header fields: target field = source field (a path, or "id"). */
    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    /** Entry row fields set from other source entry row fields: target field = source field (a path, or "id"). */
    public Map<String, String> getEntryFields() {
        return entryFields;
    }

    public void setEntryFields(Map<String, String> entryFields) {
        this.entryFields = entryFields;
    }
}
