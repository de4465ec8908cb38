package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the platform's log factory: every logger writes "LEVEL name - message" lines to stderr.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    /** A logger writing to stderr; all levels are on. */
    private static class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String message) {
            System.err.println(level + " " + name + " - " + message);
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(format, from, at).append(arg);
                from = at + 2;
            }
            return text.append(format.substring(from)).toString();
        }

        @Override
        public boolean isInfoEnabled() {
            // This is fixed at true for every level here, while the platform's logger answers by
            // its configured level.
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public void info(String message) {
            write("INFO", message);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format(format, args));
        }

        @Override
        public void warn(String message) {
            write("WARN", message);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format(format, args));
        }

        @Override
        public void error(String message) {
            write("ERROR", message);
        }

        @Override
        public void error(Throwable e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            write("ERROR", trace.toString());
        }

        @Override
        public void debug(String message) {
            write("DEBUG", message);
        }
    }
}
