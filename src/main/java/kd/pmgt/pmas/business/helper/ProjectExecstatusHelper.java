/*
 * Helpers of the project execution status bill: the reference check before financial close, and
 * the outsourced-budget section (used entry and split entry) filled from budget control records
 * or from budget performance.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Stateless static helpers. The two fill methods append rows to the form's model and refresh the
 * matching control, while buildBudgetEntryByCtrlDetail only returns a detached row that its caller
 * must add.
 */
public class ProjectExecstatusHelper {
    /**
     * Each entry key serves both as the model entry name and as the control key passed to
     * updateView, so the two must stay the same.
     */
    private static final String OUTBUDGET_USED_ENTRY = "outbudgetusedentry";
    private static final String BUDGET_SPLIT_ENTRY = "budgetsplitentry";

    /**
     * 项目存在未审核的出包预算单时提示并返回 FALSE，否则返回 TRUE
     */
    public static Boolean checkReference(IFormView view) {
        // With no project chosen there is nothing to check, so the check passes.
        DynamicObject project = (DynamicObject) view.getModel().getValue("project");
        if (project == null) {
            return Boolean.TRUE;
        }
        // Any status other than CHECKED counts as unaudited, TEMPSAVE included. Only billno is
        // loaded because only the message uses it.
        DynamicObject[] outBudgets = BusinessDataServiceHelper.load("pmas_outbudget", "billno", new QFilter[] {
                new QFilter("project", "=", project.getPkValue()), new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue())});
        if (outBudgets.length > 0) {
            // When several bills qualify, only the first one loaded is named in the tip.
            view.showTipNotification(String.format(ResManager.loadKDString("当前项目存在未审核的出包预算单“%s”，不允许财务关闭。",
                    "ProjectExecstatusHelper_1", "pmgt-pmas-business", new Object[0]), outBudgets[0].getString("billno")));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 按总预算控制明细生成出包预算使用明细行
     */
    public static DynamicObject buildBudgetEntryByCtrlDetail(DynamicObject detail, DynamicObjectType type) {
        // The control detail's amounts are used unrounded, unlike in fullEntryByBudgetPerform.
        // Both must be non-null because buildUsedEntry subtracts them.
        return buildUsedEntry(type, detail.getDynamicObject("budget"), detail.getBigDecimal("budgetamt"), detail.getBigDecimal("usageamt"));
    }

    /**
     * 预算拆分明细：立项单实际预算明细中预算项为本项目出包预算项的行
     */
    public static void fullBudgetSplitEntry(int amtPrecision, Long projectId, DynamicObject approval, IFormView view) {
        // Primary keys of the project's outsourced budget items; a real-budget row is copied only
        // when its item is in this set.
        Set<Object> outBudgetIds = Arrays.stream(loadOutBudgets(projectId)).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        IDataModel model = view.getModel();
        // Existing split rows are kept and new ones are appended, so a caller that refills must
        // clear the entry first.
        DynamicObjectCollection splitEntries = model.getEntryEntity(BUDGET_SPLIT_ENTRY);
        for (DynamicObject realEntry : approval.getDynamicObjectCollection("realbudgetentry")) {
            DynamicObject budgetItem = realEntry.getDynamicObject("realbudgetitem");
            if (budgetItem != null && outBudgetIds.contains(budgetItem.getPkValue())) {
                DynamicObject splitEntry = splitEntries.addNew();
                splitEntry.set("splitorg", realEntry.getDynamicObject("realundertakeorg"));
                splitEntry.set("splitbudgetitem", budgetItem);
                splitEntry.set("splitperiod", realEntry.getDate("realundertakeperiod"));
                // Rounded half up to the amount precision, e.g. 300.005 at precision 2 becomes
                // 300.01.
                splitEntry.set("splitamount", scale(realEntry.getBigDecimal("realundertakeamt"), amtPrecision));
            }
        }
        // The entry cache is updated before updateView so the refreshed grid shows the rows just
        // added.
        model.updateEntryCache(splitEntries);
        view.updateView(BUDGET_SPLIT_ENTRY);
    }

    /**
     * 无总预算控制记录时，按项目出包预算的预算金额与执行金额填充
     */
    public static void fullEntryByBudgetPerform(int amtPrecision, DynamicObject approval, IFormView view) {
        IDataModel model = view.getModel();
        model.setValue("projcetbugamt", approval.get("projcetbugamt"));
        model.setValue("proyearbudgetamt", approval.get("proyearbudgetamt"));
        DynamicObjectCollection usedEntries = model.getEntryEntity(OUTBUDGET_USED_ENTRY);
        BigDecimal budgetSum = BigDecimal.ZERO;
        // The approval's pro must be set and have a Long primary key, or this cast and call fail.
        for (DynamicObject outBudget : loadOutBudgets((Long) approval.getDynamicObject("pro").getPkValue())) {
            // Each budget amount is rounded before it is added, so the header sum equals the sum
            // of the shown rows, e.g. 800.00 + 200.00 = 1000.00.
            BigDecimal budgetAmt = scale(outBudget.getBigDecimal("budgetamt"), amtPrecision);
            budgetSum = budgetSum.add(budgetAmt);
            usedEntries.add(buildUsedEntry(usedEntries.getDynamicObjectType(), outBudget, budgetAmt,
                    scale(outBudget.getBigDecimal("performamt"), amtPrecision)));
        }
        // With no outsourced items the loop is skipped and the sum is zero.
        model.setValue("prooutbudgetsumamt", budgetSum);
        model.updateEntryCache(usedEntries);
        view.updateView(OUTBUDGET_USED_ENTRY);
    }

    private static DynamicObject[] loadOutBudgets(Long projectId) {
        // Only these fields are loaded, so the returned items can be read for nothing else.
        return BusinessDataServiceHelper.load("pmas_projectbudget", "id,number,name,budgetamt,performamt", new QFilter[] {
                new QFilter("project", "=", projectId), new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue())});
    }

    private static DynamicObject buildUsedEntry(DynamicObjectType type, DynamicObject budget, BigDecimal budgetAmt, BigDecimal useAmt) {
        DynamicObject entry = new DynamicObject(type);
        entry.set("outprobudgetitem", budget);
        entry.set("totalbudgetamt", budgetAmt);
        entry.set("totaluseamt", useAmt);
        // Remaining amount is budget minus use, e.g. 800.00 − 650.00 = 150.00; it goes negative
        // when use exceeds budget.
        entry.set("totalmainamt", budgetAmt.subtract(useAmt));
        return entry;
    }

    private static BigDecimal scale(BigDecimal amount, int precision) {
        return amount.setScale(precision, RoundingMode.HALF_UP);
    }
}
