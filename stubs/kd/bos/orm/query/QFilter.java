/*
 * Stand-in for the host platform's query filter, evaluated in memory: "=", "!=", "in", "not in";
 * dotted paths through references and entry rows (any row may match); YEAR(field). A reference
 * compares by its pk (0 when empty), numbers by value, the rest as text.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Host side: whether a record passes this filter. */
    public boolean test(DynamicObject record) {
        boolean year = property.startsWith("YEAR(");
        String path = year ? property.substring(5, property.length() - 1) : property;
        Collection<?> wanted = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        boolean negate = cp.equals("!=") || cp.equals("not in");
        for (Object found : valuesAt(record, path)) {
            if (year && found != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) found);
                found = calendar.get(Calendar.YEAR);
            }
            Object actual = found;
            if (negate != wanted.stream().anyMatch(w -> same(actual, w))) {
                return true;
            }
        }
        return false;
    }

    /** Host side: the values at a dotted path, through references and every entry row. */
    public static List<Object> valuesAt(Object record, String path) {
        List<Object> found = new ArrayList<>();
        int dot = path.indexOf('.');
        Object value = ((DynamicObject) record).get(dot < 0 ? path : path.substring(0, dot));
        for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            if (dot < 0) {
                found.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
            } else if (item != null) {
                found.addAll(valuesAt(item, path.substring(dot + 1)));
            } else {
                found.add(null);
            }
        }
        return found;
    }

    private static boolean same(Object actual, Object wanted) {
        if (wanted instanceof DynamicObject) {
            wanted = ((DynamicObject) wanted).getPkValue();
        }
        if (actual == null) {
            actual = 0L;
        }
        if (actual instanceof Number && wanted instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(wanted.toString())) == 0;
        }
        return String.valueOf(actual).equals(String.valueOf(wanted));
    }
}
