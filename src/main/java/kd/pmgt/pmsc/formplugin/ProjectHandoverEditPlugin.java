/*
 * Narrows the F7 selection lists on the project handover bill. For the project field, it passes
 * the ids of projects already on other handover bills, plus a flag, as custom parameters to the
 * list form. For the transferor and receiver fields, it adds a filter built from the current user
 * and the chosen project.
 */
package kd.pmgt.pmsc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscBillPlugin;

public class ProjectHandoverEditPlugin extends AbstractPmscBillPlugin implements BeforeF7SelectListener {

    /**
     * Name of the custom list parameter set to "true" each time the project list opens.
     */
    private static final String ISREMOVEPROCESSED = "isremoveprocessed";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit transferor = this.getControl("transferor");
        transferor.addBeforeF7SelectListener(this);
        BasedataEdit receiver = this.getControl("receiver");
        receiver.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter)e.getFormShowParameter();
        switch (key){
            case "project":
                //除了当前选中的项目外，其他已交接状态的项目过滤掉
                DynamicObject[] projectHandovers = BusinessDataServiceHelper.load("pmsc_projecthandover", "project",new QFilter[]{});
                DynamicObject proObject = this.getModel().getDataEntity(true).getDynamicObject("project");
                // When no handover bill exists, the projectId parameter is not set at all.
                if (projectHandovers.length > 0){
                    ArrayList <Object> projectIds = new ArrayList<>(16);
                    for (DynamicObject projectHandover : projectHandovers) {
                        DynamicObject project = projectHandover.getDynamicObject("project");
                        if (project == null){
                            continue;
                        }
                        if (proObject == null || !proObject.getPkValue().equals(project.getPkValue())){
                            projectIds.add(project.getPkValue());
                        }
                    }
                    param.setCustomParam("projectId", projectIds);
                }
                //isRemoveProcessed 标识
                param.setCustomParam(ISREMOVEPROCESSED, "true");
                break;
            case "transferor":
            case "receiver":
                param.setF7Style(3);

                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                long currUserId = RequestContext.get().getCurrUserId();
                // Stays 0 when no project is chosen; in either case it is passed with the current
                // user id, and a null filter adds nothing to the list.
                long projectId = 0L;
                Object projectObj = this.getModel().getValue("project");
                if (projectObj != null){
                    DynamicObject project = (DynamicObject)projectObj;
                    projectId = Long.parseLong(project.getPkValue().toString());
                }
                QFilter qFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, projectId);
                if (qFilter != null){
                    qFilterList.add(qFilter);
                }
                break;
            default:
                break;
        }
    }

}
