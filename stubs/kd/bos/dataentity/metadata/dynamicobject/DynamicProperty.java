/* Stand-in for the host platform's entity property: a name and its ordinal in the type. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final int ordinal;

    public DynamicProperty(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
