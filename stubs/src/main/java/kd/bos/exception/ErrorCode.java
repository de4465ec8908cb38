package kd.bos.exception;

/**
 * Stand-in for the platform's error code: a code and a message text (which may hold %1$s places).
 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
