/* Stand-in for the host platform: a base-data field with its F7 list of an entity. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final String entity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String entity) {
        super(key);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getListeners() {
        return listeners;
    }
}
