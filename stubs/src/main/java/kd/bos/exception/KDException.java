package kd.bos.exception;

/**
 * Stand-in for the platform's unchecked exception: an error code whose message is formatted with
 * the arguments.
 */
public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(message(errorCode, args));
    }

    protected KDException(String message) {
        super(message);
    }

    private static String message(ErrorCode errorCode, Object... args) {
        String text = errorCode.getMessage();
        if (text != null && args != null && args.length > 0 && text.contains("%")) {
            return String.format(text, args);
        }
        return text;
    }
}
