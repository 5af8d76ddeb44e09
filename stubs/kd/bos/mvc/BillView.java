/*
 * Stand-in for the host platform's view of an open form: it records what a user would see (tips,
 * forms shown, enabled and visible state by key and row, views updated, with an entry's rows) in
 * FormHost.LOG.
 */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public class BillView implements IFormView {
    private final IDataModel model;
    private final Map<String, Control> controls;
    private final Map<String, String> pageCache = new HashMap<>();

    public BillView(IDataModel model, Map<String, Control> controls) {
        this.model = model;
        this.controls = controls;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        FormHost.LOG.add("form shown: " + parameter.getFormId() + " pk=" + pk + " "
                + parameter.getOpenStyle().getShowType() + " " + parameter.getStatus());
    }

    @Override
    public void showTipNotification(String message) {
        FormHost.LOG.add("tip: " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record("visible", key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record("enabled", key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            record("enabled", key + "[" + row + "]", enable);
        }
    }

    @Override
    public void updateView(String key) {
        Object value = model.getDataEntity().get(key);
        FormHost.LOG.add("view updated: " + key + (value instanceof DynamicObjectCollection ? ":" + FormHost.describe(value) : ""));
    }

    @Override
    public void updateView(String key, int row) {
        FormHost.LOG.add("view updated: " + key + "[" + row + "]");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        // Nothing is ever put into this map, so every get on this page cache gives null, unlike
        // the platform's page cache, which keeps what a plug-in puts into it.
        return pageCache::get;
    }

    private void record(String what, String key, Boolean value) {
        FormHost.LOG.add(what + ": " + key + " = " + value);
    }
}
