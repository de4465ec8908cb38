package kd.bos.entity.operate.result;

import java.util.List;

/**
 * Stand-in for the platform's operation result: the ids the operation went through for and the
 * errors of the rest. It succeeds when there is no error; its message is then null, else the error
 * messages one a line.
 */
public class OperationResult {
    private final List<Object> successPkIds;
    private final List<OperateErrorInfo> errors;

    public OperationResult(List<Object> successPkIds, List<OperateErrorInfo> errors) {
        this.successPkIds = successPkIds;
        this.errors = errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        if (errors.isEmpty()) {
            return null;
        }
        StringBuilder message = new StringBuilder();
        for (OperateErrorInfo error : errors) {
            message.append(message.length() == 0 ? "" : "\n").append(error.getMessage());
        }
        return message.toString();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
