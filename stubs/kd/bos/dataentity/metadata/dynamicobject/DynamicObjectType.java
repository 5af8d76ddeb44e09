/* Stand-in for the host platform's entity type: every property name gets a stable ordinal. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    private DynamicObjectType(String name) {
        this.name = name;
    }

    /** Host side: the one type of an entity or entry. */
    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.computeIfAbsent(name, key -> new DynamicProperty(key, properties.size()));
    }

    /** Host side: the properties asked for so far, in ordinal order. */
    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }
}
