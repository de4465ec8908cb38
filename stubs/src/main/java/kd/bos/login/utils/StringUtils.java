package kd.bos.login.utils;

/**
 * Stand-in for the platform login module's string helper: null-safe blank checks.
 */
public class StringUtils {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
