/* Stand-in for the host platform: the bill list control of a list form. */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private final String billFormId;
    private final ListSelectedRow currentSelectedRow;

    public BillList(String billFormId, Object selectedPk) {
        super("billlistap");
        this.billFormId = billFormId;
        this.currentSelectedRow = new ListSelectedRow(selectedPk);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }
}
