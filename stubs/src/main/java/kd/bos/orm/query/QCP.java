package kd.bos.orm.query;

/**
 * Stand-in for the platform's query compare operators: the texts QFilter takes.
 */
public class QCP {
    /**
     * Only these two compare operators exist here, while the platform's QCP defines more.
     */
    public static final String in = "in";
    public static final String equals = "=";
}
