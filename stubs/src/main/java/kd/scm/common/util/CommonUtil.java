package kd.scm.common.util;

import java.math.BigDecimal;

/**
 * Stand-in for the scm common helper: a value as a decimal, zero when it is null or blank.
 */
public class CommonUtil {

    public static BigDecimal getBigDecimalPro(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
