/*
 * Stand-in for the host platform's data service: an in-memory store of records by entity name.
 * Every load hands out fresh copies that count as read from the database.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) {
        return load(entity, properties, filters, null);
    }

    /** orderBy: one path, optionally followed by "desc". */
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> found = stored(entity).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)));
        if (orderBy != null) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byPath = Comparator.comparing(record -> sortKey(record, parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            found = found.sorted(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? byPath.reversed() : byPath);
        }
        return found.map(BusinessDataServiceHelper::fresh).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = stored(entity).get(pk);
        return record == null ? null : fresh(record);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    public static DynamicObject loadSingle(String entity, String properties, QFilter[] filters) {
        DynamicObject[] found = load(entity, properties, filters);
        return found.length == 0 ? null : found[0];
    }

    /** Host side: the stored records of an entity, by pk, in the order they were stored. */
    public static Map<Object, DynamicObject> stored(String entity) {
        return STORE.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    /** Host side: empties the store. */
    public static void clear() {
        STORE.clear();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(DynamicObject record, String path) {
        List<Object> values = QFilter.valuesAt(record, path);
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof Number ? new java.math.BigDecimal(value.toString()) : (Comparable) value;
    }

    private static DynamicObject fresh(DynamicObject record) {
        DynamicObject copy = record.copy();
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }
}
