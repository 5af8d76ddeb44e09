/* Stand-in for the host platform's data entity: a map-backed record with typed getters. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** "x_id" reads the pk of reference x, 0L when it is empty. */
    public Object get(String name) {
        if (values.containsKey(name) || !name.endsWith("_id")) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, name.length() - 3));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : (Object) 0L;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return getBigDecimal(name).longValue();
    }

    public int getInt(String name) {
        return getBigDecimal(name).intValue();
    }

    /** An empty or unset amount reads as zero, as the host's decimal fields do. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An unset entry is created empty and kept, so rows added to it stay on this record. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(DynamicObjectType.of(key)));
    }

    /** Host side: a copy with its own fields and entry rows; references to other records are kept. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> copy.values.put(key,
                value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).copy() : value));
        return copy;
    }

    /** Host side: takes over the fields of another record, as a save does to the stored one. */
    public void replaceWith(DynamicObject other) {
        values.clear();
        values.putAll(other.copy().values);
    }

    /** Host side: the field names with a value, for printing. */
    public Map<String, Object> values() {
        return values;
    }
}
