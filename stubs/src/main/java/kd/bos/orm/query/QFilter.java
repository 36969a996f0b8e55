// Stand-in of the host platform: a query condition (=, !=, in) on a field path, values compared as
// text (booleans as 1 and 0); and() joins conditions.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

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

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }

    public boolean match(DynamicObject row) {
        String actual = text(row.get(property));
        boolean result;
        switch (cp.trim().toLowerCase()) {
            case "=":
                result = actual.equals(text(value));
                break;
            case "!=":
            case "<>":
                result = !actual.equals(text(value));
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                result = values.stream().anyMatch(v -> actual.equals(text(v)));
                break;
            default:
                // Any compare other than =, !=, <> and in throws in this stub, while the
                // platform's QFilter also accepts other compares such as > or like.
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
        return result && ands.stream().allMatch(f -> f.match(row));
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.match(row));
    }
}
