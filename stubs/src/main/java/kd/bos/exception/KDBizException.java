package kd.bos.exception;

/**
 * Stand-in for the platform's business exception: an unchecked exception with a message.
 */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
