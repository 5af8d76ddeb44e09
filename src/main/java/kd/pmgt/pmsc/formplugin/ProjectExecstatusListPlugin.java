/*
 * Opens the project's approval bill, read-only in a new main tab, when the project name link in
 * the list of project execution status bills is clicked. Clicks on other link columns keep the
 * list's default handling.
 */
package kd.pmgt.pmsc.formplugin;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscListPlugin;

public class ProjectExecstatusListPlugin extends AbstractPmscListPlugin {
    private static final String CALLBACKKEY_ADDNEW = "project_addnew";
    private static final String PROJECT_NAME = "project_name";

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        // The selected row's primary key and the list's bill form id together load the full bill,
        // from which the project is read.
        Object billId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String billFormId = list.getBillFormId();
        if (StringUtils.equals(PROJECT_NAME, fieldName)) {
            // Default handling is cancelled only for the project_name column.
            args.setCancel(true);
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billFormId);
            QFilter qFilter = new QFilter("pro", "=", bill.getDynamicObject("project").getPkValue());
            DynamicObject[] projectApprovals = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[] {qFilter}); // 同一项目的立项单, 只获取第一个
            if (projectApprovals != null && projectApprovals.length > 0) {
                BillShowParameter showParameter = new BillShowParameter();
                // If the project has several approval bills, the first one loaded is opened; if it
                // has none, nothing opens.
                showParameter.setPkId(projectApprovals[0].getPkValue());
                showParameter.setFormId("pmas_pro_approval");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }
}
