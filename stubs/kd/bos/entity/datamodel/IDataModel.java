/* Stand-in for the host platform: the data model of an open form (its bill and entries). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryRowCount(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryData(String entry);

    void updateEntryCache(DynamicObjectCollection rows);

    void beginInit();

    void endInit();

    void setDataChanged(boolean changed);
}
