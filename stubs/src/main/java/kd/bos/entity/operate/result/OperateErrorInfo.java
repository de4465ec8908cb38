package kd.bos.entity.operate.result;

/**
 * Stand-in for the platform's operation error or validation info: one message of a failed operation.
 */
public class OperateErrorInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
