/*
 * Stand-in for the host platform's data model of an open form. setValue raises propertyChanged on
 * every plug-in of the form, in their order, only when the value changes and not between
 * beginInit and endInit; it marks the property biz-changed (a base-data field x as x_id).
 */
package kd.bos.mvc;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillModel implements IDataModel {
    private final DynamicObject data;
    private final JSONObject meta;
    private final List<AbstractFormPlugin> plugins;
    private int initDepth;
    private boolean dataChanged;

    public BillModel(DynamicObject data, JSONObject meta, List<AbstractFormPlugin> plugins) {
        this.data = data;
        this.meta = meta;
        this.plugins = plugins;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject target = row < 0 ? data : getEntryRowEntity(entryOf(name), row);
        Object old = target.get(name);
        if (same(old, value)) {
            return;
        }
        target.set(name, value);
        FormHost.LOG.add("value: " + name + (row < 0 ? "" : "[" + row + "]") + " = " + FormHost.describe(value));
        boolean basedata = meta.getJSONObject("basedata").containsKey(name);
        DynamicProperty flag = target.getDynamicObjectType().getProperty(basedata ? name + "_id" : name);
        target.getDataEntityState().setBizChanged(flag.getOrdinal(), true);
        dataChanged = true;
        if (initDepth == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(name),
                    new ChangeData[] {new ChangeData(value)});
            plugins.forEach(plugin -> plugin.propertyChanged(args));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored in this stub, which always hands back the whole
        // bill with its entries; on the platform, only true makes sure the entry rows are
        // included.
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryRowCount(entry) - 1;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    /** The rows become the bill's entry of their type. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        data.set(rows.getDynamicObjectType().getName(), rows);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** Host side: whether the bill holds changes not saved. */
    public boolean getDataChanged() {
        return dataChanged;
    }

    private String entryOf(String field) {
        for (Map.Entry<String, Object> entry : meta.getJSONObject("entries").entrySet()) {
            if (((List<?>) entry.getValue()).contains(field)) {
                return entry.getKey();
            }
        }
        throw new IllegalArgumentException("no entry holds the field " + field);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }
}
