package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * Stand-in for the platform's conversion result: success, a message, the target bills built by the
 * push (unsaved), the ids of the saved targets (pushAndSave) and one report per source bill.
 */
public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<Object> targetBillIds = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The failure message, null when the push succeeded. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The target bills built by the push; the provider fills their referenced data first. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        if (provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), type);
        }
        return targets;
    }

    /** Nothing to release: the built bills are plain objects. */
    public void release(IRefrencedataProvider provider, MainEntityType type) {
    }

    /** The built target bills, for the push itself. */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The ids of the target bills saved by pushAndSave; empty after a plain push. */
    public List<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }
}
