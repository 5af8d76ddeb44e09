/*
 * Fills the outsourced-budget section of a project execution status bill, but only when its new
 * status is financial close. Changes to the newstatus or project field clear the old figures and
 * look up the project's approval record. From that record the bill is filled in one of two ways.
 * If the project has a total budget control record of the OUT source type, the figures come from
 * it and from that year's matching control record; otherwise helper code fills them from budget
 * performance. On close, the change flags on three fields this plugin writes itself are reset.
 */
package kd.pmgt.pmsc.formplugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectExecstatusHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscBillPlugin;

/**
 * 项目执行状态单的出包预算信息填充
 */
public class ProjectExecstatusBudgetCtrlPlugin extends AbstractPmscBillPlugin {
    /**
     * Used only to log exceptions caught while filling from the budget control records.
     */
    private static final Log logger = LogFactory.getLog(ProjectExecstatusBudgetCtrlPlugin.class);

    /**
     * Returns null when project_id is 0, meaning no project is chosen; otherwise loads the single
     * approval bill whose pro field equals the project id.
     */
    protected DynamicObject getProApproval() {
        Long projectId = (Long)this.getModel().getValue("project_id");
        if (projectId == 0L) {
            return null;
        }
        QFilter projectIdFilter = new QFilter("pro","=", projectId);
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{projectIdFilter});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Clearing comes first, so moving away from financial close, or clearing the status,
        // leaves no old budget figures behind.
        if (StringUtils.equals("newstatus", propName)) {
            clearProBudgetInfo();
            // Only the first change in the set is read; its new value is null when the status is
            // emptied.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue == null) {
                return;
            }
            DynamicObject newStatus = (DynamicObject) newValue;
            String financialCloseId = ProjectStatusEnum.FINANCIAL_CLOSE.getId();
            // 状态是财务关帐时才填充数据
            if (StringUtils.equals(financialCloseId, newStatus.getString("id"))) {
                DynamicObject proApproval = getProApproval();
                if (proApproval == null) {
                    // With no approval record, both budget panels are hidden rather than shown
                    // empty.
                    getView().setVisible(Boolean.FALSE, new String[]{"budgetsplitpanel", "outbudgetpanel"});
                    return;
                }
                updateBudgetInfo(proApproval);
            }
        }
        else if(StringUtils.equals("project", propName)){
            // The entries and the summary amounts are cleared, so a project with no approval or
            // no year control record keeps none of the previous project's figures.
            clearProBudgetInfo();
            DynamicObject proApproval = getProApproval();
            if (proApproval == null) {
                return;
            }
            // The apply date is copied for any status, while the budget data below is filled only
            // for financial close.
            this.getModel().setValue("projectapplydate", proApproval.get("projectapplydate"));
            DynamicObject newStatus = this.getModel().getDataEntity().getDynamicObject("newstatus");
            if(newStatus == null){
                return;
            }
            if(StringUtils.equals(ProjectStatusEnum.FINANCIAL_CLOSE.getId(), newStatus.getString("id"))){
                updateBudgetInfo(proApproval);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicProperty projectApplyDate = dataEntity.getDynamicObjectType().getProperty("projectapplydate");
        // Clears the business-changed flag of each field that code fills in, so those values are
        // not treated as user edits when the form closes.
        dataEntity.getDataEntityState().setBizChanged(projectApplyDate.getOrdinal(), false);
        DynamicProperty budgetControlMode = dataEntity.getDynamicObjectType().getProperty("budgetcontrolmode");
        dataEntity.getDataEntityState().setBizChanged(budgetControlMode.getOrdinal(), false);
        DynamicProperty currencyProp = dataEntity.getDynamicObjectType().getProperty("currency_id");
        dataEntity.getDataEntityState().setBizChanged(currencyProp.getOrdinal(), false);
    }

    protected void updateBudgetInfo(DynamicObject proApproval) {
        // A precision of 10 is used when the bill has no currency; otherwise the currency's
        // amtprecision is used. The value is only passed on to the helper fill methods.
        int amtPrecision = 10;
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        // 出包预算使用明细填充
        Long projectId = this.getModel().getDataEntity().getLong("project_id");
        // Whether a total control record exists for this project and the OUT source type decides
        // which of the two fill paths runs.
        QFilter projectFilter = new QFilter("tproject","=", projectId);
        QFilter budgetTypeFilter = new QFilter("tbudgettype","=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{budgetTypeFilter, projectFilter});
        if (totalBudgetCtrl != null) {
            fullOutBudgetEntryByCtrl(totalBudgetCtrl, proApproval);
            // The control mode is read from the bill itself, so a bill set to NOTCONTROL gets the
            // used entry but no split entry.
            String controlMode = this.getModel().getDataEntity().getString("budgetcontrolmode");
            if (!BudgetCtlModeEnum.NOTCONTROL.getValue().equals(controlMode)) {
                // 未控制预算不填充拆分明细
                ProjectExecstatusHelper.fullBudgetSplitEntry(amtPrecision, projectId, proApproval, this.getView());
            }
        }
        // 无总预算控制记录时按预算执行填充
        else {
            ProjectExecstatusHelper.fullEntryByBudgetPerform(amtPrecision, proApproval, this.getView());
        }
    }

    /**
     * The whole body sits in a try block, so any failure is logged and shown as a tip, and values
     * already written before it stay on the form.
     */
    private void fullOutBudgetEntryByCtrl(DynamicObject totalBudgetCtrl, DynamicObject proApproval) {
        try {
            // 填充预算汇总信息
            this.getModel().setValue("projcetbugamt", proApproval.get("projcetbugamt"));
            this.getModel().setValue("prooutbudgetsumamt", totalBudgetCtrl.get("tbudgetamt"));
            // 出包年度预算填充
            Long projectId = this.getModel().getDataEntity().getLong("project_id");
            QFilter projectFilter = new QFilter("yproject","=", projectId);
            QFilter budgetTypeFilter = new QFilter("ybudgettype","=", BudgetSourceTypeEnum.OUT.getValue());
            // Only the year part of the year field is used: a value in any month of year N gives
            // the integer N, and the filter becomes YEAR(yyear) = N. An empty year field falls
            // back to the current date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            Date currentYear = (Date) this.getModel().getValue("year");
            if (currentYear == null) {
                currentYear = new Date();
            }
            int year = Integer.parseInt(sdf.format(currentYear));
            QFilter yearFilter = new QFilter("YEAR(yyear)", "=", year);
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper
                    .loadSingle("pmas_ybudgetctrl", new QFilter[]{budgetTypeFilter, projectFilter, yearFilter});
            if (yearBudgetCtrl != null) {
                // With no year control record, outamount is left as it was cleared.
                this.getModel().setValue("outamount", yearBudgetCtrl.get("ybudgetamt"));
            }
            this.getModel().setValue("proyearbudgetamt", proApproval.get("proyearbudgetamt"));
            // 按总预算控制明细填充出包预算使用明细
            DynamicObjectCollection budgetCtrlDetail = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
            DynamicObjectCollection outBudgetUsedEntryCol = this.getModel().getEntryEntity("outbudgetusedentry");
            DynamicObjectType objectType = outBudgetUsedEntryCol.getDynamicObjectType();
            // One used-entry row is added per total control detail, built by the helper with the
            // entry's own row type.
            for (DynamicObject detail : budgetCtrlDetail) {
                outBudgetUsedEntryCol.add(ProjectExecstatusHelper.buildBudgetEntryByCtrlDetail(detail, objectType));
            }
            // The cache update makes the model see the new rows before the entry is read again
            // below.
            this.getModel().updateEntryCache(outBudgetUsedEntryCol);
            // 年度预算使用明细填充
            if (yearBudgetCtrl != null) {
                DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
                // The details are keyed by budget item id; if two details share an id, the merge
                // function keeps the first.
                Map<Long, DynamicObject> detailsMap = details.stream().collect(Collectors
                        .toMap(dyn -> dyn.getDynamicObject("budget").getLong("id"), dyn -> dyn, (existing, replacement) -> existing));
                DynamicObjectCollection outBudgetUseEntry = this.getModel().getEntryEntity("outbudgetusedentry");
                // Rows are matched to year details by the id of outprobudgetitem; rows with no
                // match keep empty year amounts.
                for (DynamicObject entity : outBudgetUseEntry) {
                    DynamicObject proBudget = entity.getDynamicObject("outprobudgetitem");
                    if (detailsMap.containsKey(proBudget.getLong("id"))) {
                        DynamicObject detail = detailsMap.get(proBudget.getLong("id"));
                        entity.set("yearbudgetamt", detail.get("budgetamt"));
                        entity.set("yearuseamt", detail.get("usageamt"));
                        // The remaining amount is budget minus usage, so a budget of 100 with 30
                        // used gives 70.
                        entity.set("yearmainamt", detail.getBigDecimal("budgetamt").subtract(detail.getBigDecimal("usageamt")));
                    }
                }
            }
            this.getModel().updateEntryCache(outBudgetUsedEntryCol);
            // The grid is refreshed so the new rows show, and setCollapse(false) shows the tree
            // rows expanded.
            this.getView().updateView("outbudgetusedentry");
            TreeEntryGrid outBudgetUsedGrid = this.getControl("outbudgetusedentry");
            outBudgetUsedGrid.setCollapse(false);
        } catch (Exception e) {
            logger.error(e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Resets both entries and the five summary amounts, including returnbalance, which nothing in
     * this plugin fills.
     */
    private void clearProBudgetInfo() {
        this.getModel().deleteEntryData("outbudgetusedentry");
        this.getModel().deleteEntryData("budgetsplitentry");
        this.getModel().setValue("projcetbugamt", null);
        this.getModel().setValue("prooutbudgetsumamt", null);
        this.getModel().setValue("proyearbudgetamt", null);
        this.getModel().setValue("outamount", null);
        this.getModel().setValue("returnbalance", null);
    }
}
