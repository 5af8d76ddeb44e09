/* Stand-in for the host platform: what to show a list (such as an F7 list) with. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private int f7Style;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
