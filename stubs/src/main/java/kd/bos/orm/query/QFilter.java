package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter: "property op value" with "=" or "in", and other filters
 * and'ed to it in place. Values compare by their text, so a Long id matches "123"; a null field or a
 * null "in" value matches nothing.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The stand-in's own: the property paths this filter and those and'ed to it read. */
    public List<String> properties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (QFilter filter : ands) {
            properties.addAll(filter.properties());
        }
        return properties;
    }

    /** The stand-in's own: whether the values, given by property path, pass this filter and those and'ed to it. */
    public boolean test(Function<String, Object> valueOf) {
        String text = text(valueOf.apply(property));
        boolean passed;
        if ("=".equals(cp)) {
            passed = text != null && text.equals(text(value));
        } else if ("in".equalsIgnoreCase(cp)) {
            passed = false;
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value == null ? new ArrayList<>() : Arrays.asList(value);
            for (Object item : values) {
                passed = passed || text != null && text.equals(text(item));
            }
        } else {
            // Any operator other than "=" and "in" throws here, unlike the platform's QFilter,
            // which also takes the other QCP compare operators.
            throw new IllegalArgumentException("compare not supported: " + cp);
        }
        for (QFilter filter : ands) {
            passed = passed && filter.test(valueOf);
        }
        return passed;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }
}
