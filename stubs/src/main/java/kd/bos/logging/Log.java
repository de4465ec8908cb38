package kd.bos.logging;

/**
 * Stand-in for the platform's logger: messages go to stderr, "{}" placeholders are filled with the
 * arguments in order.
 */
public interface Log {
    boolean isInfoEnabled();

    boolean isDebugEnabled();

    boolean isWarnEnabled();

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String format, Object... args);

    void error(String message);

    void error(Throwable e);

    void debug(String message);
}
