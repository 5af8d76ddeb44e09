/* Stand-in for the host platform: the arguments of a property change event. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PropertyChangedArgs {
    private final DynamicProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(DynamicProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
