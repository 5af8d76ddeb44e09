/* Stand-in for the host platform: a tree entry grid; the host records collapsing. */
package kd.bos.form.control;

import kd.bos.mvc.FormHost;

public class TreeEntryGrid extends Control {
    public TreeEntryGrid(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        FormHost.LOG.add("collapsed: " + getKey() + " = " + collapse);
    }
}
