/*
 * Drives the edit form of a project status change bill. Picking a project loads its current status
 * and its per-stage progress rows. Picking a new status checks the close transitions, copies a
 * close status onto the implementation-stage row, and, for financial close under the
 * control-and-adjust budget mode, queries budget balances and spreads them over the budgetentry
 * grid. Property changes route to changeProject and changeNewStatus. fillBudgetInfoData chains
 * getRealBudgetEntries, getBalanceInfo, getOrgSubjectBalanceMap and adjustAmtGap, which all share
 * keys shaped as entity#account or entity#account#period. The F7 hook narrows the statuses
 * offered, and the bind hooks default the year and refresh stale stage percentages on temp-saved
 * bills.
 */
package kd.pmgt.pmsc.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectExecstatusHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscBillPlugin;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implements BeforeF7SelectListener so that the same instance can be attached to the base-data
 * pickers in registerListener.
 */
public class ProjectExecstatusEditPlugin extends AbstractPmscBillPlugin implements BeforeF7SelectListener {

	/**
	 * Form key used in beforeF7Select to load the full status record, so that its direction and
	 * next-status list can be read.
	 */
	private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";
	private static final String NUMBER = "number";
	private static final Log logger = LogFactory.getLog(ProjectExecstatusEditPlugin.class);
	/**
	 * Value of the budgetquerytype field that switches every balance key from
	 * entity#account#period to entity#account and queries total balances instead of per-period
	 * ones.
	 */
	public static final String CUMULATIVE_BALANCE = "cumulativeBalance";
	public static final String OUTBUDGET_FORMID = "pmas_outbudget";
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first ChangeData of the set is handed on to the handlers.
		ChangeData changeData = e.getChangeSet()[0];
		switch (name) {
			case "project":
				changeProject(changeData);
				break;
			case "newstatus":
				changeNewStatus(changeData);
				break;
			default:
				break;
		}
	}

	/**
	 * Handles a new target status in this order: refuse financial close when the reference check
	 * fails; refuse business close unless the previous status is financial close; then copy either
	 * close status onto the implementation-stage row (creating that row if needed) or clear a
	 * close status left on it; finally, for financial close, load budget balances.
	 */
	private void changeNewStatus(ChangeData changeData) {
		DynamicObject newValue = (DynamicObject) changeData.getNewValue();
		boolean addEntry = true;
		if (newValue != null && StringUtils.equals(newValue.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
			Boolean checkResult = ProjectExecstatusHelper.checkReference(getView());
			if(Boolean.FALSE.equals(checkResult)){
				// The reset runs between beginInit and endInit so that clearing newstatus does not
				// raise propertyChanged again and re-enter this method.
				getModel().beginInit();
				getModel().setValue("newstatus",null);
				getModel().endInit();
				return;
			}
		}
		if (newValue != null && StringUtils.equals(newValue.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
			DynamicObject preStatus = (DynamicObject) this.getModel().getValue("prestatus");
			// A missing previous status counts as not financially closed, so business close is
			// refused for a project with no current status.
			if(preStatus == null || !preStatus.getString("number").equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue())){
				getView().showTipNotification(ResManager.loadKDString("必须在财务关闭的前提下，才允许业务关闭。", "ProjectExecstatusEditPlugin_17", "pmgt-pmsc-formplugin", new Object[0]));
				getModel().beginInit();
				getModel().setValue("newstatus", null);
				getModel().endInit();
				return;
			}
		}
		// Both close statuses force the implementation-stage row to carry the same status as the
		// bill.
		if (newValue != null && (StringUtils.equals(newValue.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue()) || StringUtils.equals(newValue.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue()))) {
			DynamicObjectCollection  entryEntity = getModel().getEntryEntity("entryentity");
			// 如果变更录入有 实施阶段则 直接给实施阶段设置状态；如果没有实施阶段数据则生成一条
			if(entryEntity != null && !entryEntity.isEmpty()){
				// Every row whose stage is the implementation stage gets the status and is locked;
				// addEntry stays true only when no such row exists.
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
					String stageNumber = entry.getDynamicObject("projectstage").getString(NUMBER);
					if (StringUtils.equals(stageNumber, ProjectStageEnum.IMPLEMENTATIONSTAGE_S.getValue())) {
						getModel().beginInit();
						getModel().setValue("stagenewstatus", newValue, i);
						getModel().endInit();
						getView().updateView("stagenewstatus", i);
						// Locking the cell keeps the stage status tied to the bill-level close
						// status; the else branch below unlocks it again.
						getView().setEnable(Boolean.FALSE, i, "stagenewstatus");
						addEntry = false;
					}
				}
			}
			// The new row is built from the project's stored pmas_prostatus record for the
			// implementation stage; if the project has no such record, no row is added.
			if(addEntry) {
				DynamicObject project = (DynamicObject) getModel().getValue("project");
				QFilter projectPkFilter = new QFilter("project", "=", project.getPkValue());
				QFilter proStageNumFilter = new QFilter("projectstage.number", "=", ProjectStageEnum.IMPLEMENTATIONSTAGE_S.getValue());
				DynamicObject[] stageObj = BusinessDataServiceHelper.load("pmas_prostatus", "project, projectstage, projectstatus, remarks, stagename, proapproval",
						new QFilter[]{projectPkFilter, proStageNumFilter});
				if (stageObj != null && stageObj.length > 0) {
					// The row count is read before createNewEntryRow, so it equals the new row's
					// index, for example 3 existing rows give index 3.
					int index = getModel().getEntryRowCount("entryentity");
					getModel().createNewEntryRow("entryentity");
					getModel().setValue("projectstage", stageObj[0].getDynamicObject("projectstage"),index);
					getModel().setValue("stageprestatus", stageObj[0].getDynamicObject("projectstatus"),index);
					// Only stagenewstatus is set inside init; projectstage and stageprestatus
					// above are set normally, so their change events still fire.
					getModel().beginInit();
					getModel().setValue("stagenewstatus", newValue, index);
					getModel().endInit();
					getView().updateView("stagenewstatus", index);
					getView().setEnable(Boolean.FALSE, index, "stagenewstatus");
				}
			}
		} else {
			// Any other new status, including null, undoes an earlier close choice: a close status
			// on the implementation-stage row is cleared and the cell unlocked.
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			if (entryEntity != null && entryEntity.size() > 0) {
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
					String stageNumber = entry.getDynamicObject("projectstage").getString(NUMBER);
					DynamicObject newStatus = entry.getDynamicObject("stagenewstatus");
					if (newStatus != null && StringUtils.equals(stageNumber, ProjectStageEnum.IMPLEMENTATIONSTAGE_S.getValue())
							&& (StringUtils.equals(newStatus.getString(NUMBER), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
							|| StringUtils.equals(newStatus.getString(NUMBER), ProjectStatusEnum.FINANCIAL_CLOSE.getValue()))) {
						getModel().beginInit();
						getModel().setValue("stagenewstatus", null, i);
						getModel().endInit();
						getView().setEnable(Boolean.TRUE, i, "stagenewstatus");
						getView().updateView("stagenewstatus", i);
					}
				}
			}
		}
		// The budget step runs only for financial close, only when the project has an approval,
		// and only when that approval's mode is control-and-adjust; splittype is copied first.
		if (newValue!=null && StringUtils.equals(newValue.getString("number"), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())){
			DynamicObject project = (DynamicObject) getModel().getValue("project");
			DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
			if (projectApproval==null){
				return;
			}
			String budgetControlMode = projectApproval.getString("budgetcontrolmode");
			if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
				this.getModel().setValue("splittype", projectApproval.getInt("splittype"));
				fillBudgetInfoData(projectApproval);
			}
		}
	}

	/**
	 * Rebuilds the budgetentry grid from a balance query. It appends outgoing budget items to the
	 * approval, resolves the real budget rows, and calls the adjust interface with QUERYBALANCE.
	 * Each org/item group's balance is then apportioned by amount share, summed into
	 * budgetbalance, and corrected for rounding. The method returns silently on a null approval,
	 * an interface error, an empty result, or a result with fewer than three elements.
	 */
	public void fillBudgetInfoData(DynamicObject projectApproval) {
		if (projectApproval == null) {
			return;
		}
		// Boolean.parseBoolean returns false for an absent cache entry, so the budget project
		// fields are copied only when the page cache holds "init" as true.
		boolean init = Boolean.parseBoolean(getPageCache().get("init"));
		if(init) {
			this.getModel().setValue("budgetpronumber", projectApproval.get("budgetpronumber"));
			this.getModel().setValue("budgetpro", projectApproval.get("budgetpro"));
		}
		this.getModel().setValue("currency", projectApproval.get("currencyfield"));
		// Top-level (parent 0) outgoing-source budget records of the approval's project are
		// appended as budgetout rows on the in-memory approval, which is the object sent to the
		// interface; nothing is saved here.
		QFilter projectFilter = new QFilter("project", "=", projectApproval.getDynamicObject("pro").getPkValue());
		QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
		QFilter parentFilter = new QFilter("parent", "=", 0L);
		DynamicObject[] budgetArray = BusinessDataServiceHelper.load("pmas_projectbudget", "budgetitem", new QFilter[]{projectFilter, sourceTypeFilter, parentFilter});
		DynamicObjectCollection budgetOutEntries = projectApproval.getDynamicObjectCollection("budgetout");
		for (DynamicObject budget : budgetArray) {
			DynamicObject budgetEntry = budgetOutEntries.addNew();
			budgetEntry.set("outitem", budget.getDynamicObject("budgetitem"));
		}
		// A fresh copy of the approval supplies the default real budget rows; getRealBudgetEntries
		// swaps in the latest valid budget record's rows when one exists.
		DynamicObject proApprovalInfo = BusinessDataServiceHelper.loadSingle(projectApproval.getPkValue(), "pmas_pro_approval");
		DynamicObjectCollection realBudgetEntries = getRealBudgetEntries(proApprovalInfo);
		projectApproval.set("realbudgetentry", realBudgetEntries);
		// budgetctrl is set to YES on the object passed to invokeAdjustInterface.
		projectApproval.set("budgetctrl", DefaultEnum.YES.getValue());
		String result = "";
		try {
			result = BudgetCtrlHelper.invokeAdjustInterface(projectApproval, BudgetCtrlEnum.QUERYBALANCE);
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
			return;
		}
		if (StringUtils.isEmpty(result)) {
			return;
		}
		JSONArray resultArray = JSON.parseArray(result);
		logger.info("预算余额查询结果：{}", result);
		// The result array is read by position: the first element carries the model ids, the last
		// carries the dimension number (see getBalanceInfo), and the upper half of the remaining
		// elements are the effective budget rows. With fewer than three elements there is no room
		// for both ends plus a row.
		if (resultArray.size() < 3) {
			return;
		}
		// For example, size 7 gives subList(3, 6), elements 3 to 5; size 3 gives subList(1, 2), element
		// 1 only.
		List<JSONObject> effectiveBudgetResult = JSON.parseArray(result).subList((resultArray.size() - 1) / 2, resultArray.size() - 1).stream()
				.map((Object budgetEntry) -> {
					return JSON.parseObject(budgetEntry.toString());
				}).collect(Collectors.toList());
		logger.info("有效的余额查询结果：{}", JSON.toJSONString(effectiveBudgetResult));
		String budgetQueryType = (String)this.getModel().getValue("budgetquerytype");
		String billNo = projectApproval.getString("billno");
		List<JSONObject> balanceInfoList = getBalanceInfo(billNo, resultArray, effectiveBudgetResult,budgetQueryType);
		// key：成本中心#科目#日期   value：余额
		Map<String, JSONObject> orgSubjectPeriodBalanceMap = balanceInfoList.stream().collect(Collectors.toMap(
				budgetEntry -> {
					// The key takes bgnumber for Entity and Account but number for BudgetPeriod,
					// for example E01#A01#FY<year>.M03, the same shape the candidate keys below
					// build with formatPeriod; on duplicate keys the later record wins.
					return String.format("%s#%s#%s",
							budgetEntry.getJSONObject("Entity").getString("bgnumber"),
							budgetEntry.getJSONObject("Account").getString("bgnumber"),
							budgetEntry.getJSONObject("BudgetPeriod").getString(NUMBER)
					);
				}, budgetEntry -> budgetEntry, (oldValue, newValue) -> newValue));
		logger.info("orgSubjectPeriodBalanceMap，result:{}", JSON.toJSONString(orgSubjectPeriodBalanceMap));
		// Key: 成本中心#科目#日期   value：余额
		Map<String, BigDecimal> orgSubjectBalanceMap = getOrgSubjectBalanceMap(balanceInfoList, budgetQueryType);
		// Key成本中心#科目编码  value: 科目名称
		Map<String, String> budgetNameSubjectMap = effectiveBudgetResult.stream().collect(Collectors.toMap(entry -> {
					// Keyed by plain numbers rather than bgnumbers, so the real rows can be looked
					// up with their own org and item numbers in the peek below.
					JSONObject entity = entry.getJSONObject("Entity");
					JSONObject account = entry.getJSONObject("Account");
					return String.format("%s#%s", entity.getString(NUMBER), account.getString(NUMBER));
				}, entry -> entry.getJSONObject("Account").getString("bgname"),
				(oldValue, newValue) -> newValue));
		DynamicObjectCollection currentEntries;
		// If the form has no budgetentry grid, getEntryEntity throws and the method returns
		// without changing anything else on the form.
		try {
			currentEntries = this.getModel().getEntryEntity("budgetentry");
		}catch (Exception e) {
			return;
		}
		// Clearing first keeps a rerun, such as choosing financial close again, from stacking a
		// second set of rows.
		currentEntries.clear();
		Map<String, BigDecimal> orgBudgetToApprovalAmtMap = new HashMap<>();
		// Both maps are filled as a side effect of the grouping below and read later by the row
		// builder and by adjustAmtGap, so that grouping must run first.
		Map<String, String> accountToSubjectMap = new HashMap<>();
		Map<String, String> orgToEntityMap = new HashMap<>();
		// Groups the real rows by mapped key: entity#account in cumulative mode,
		// entity#account#period otherwise. An item or org with no mapping in the effective rows
		// throws, and the exception leaves fillBudgetInfoData with the grid already cleared.
		Map<String, List<DynamicObject>> orgAndProByBudgetEntry = realBudgetEntries.stream().collect(Collectors.groupingBy(actualBudgetEntry -> {
			String budgetItemNumber = actualBudgetEntry.getDynamicObject("realbudgetitem").getString("number");
			String budgetItemBgNumber = effectiveBudgetResult.stream().filter(bud ->
					StringUtils.equals(bud.getJSONObject("Account").getString("number"), budgetItemNumber)
			).map(bud -> bud.getJSONObject("Account").getString("bgnumber"))
					.findFirst().orElse(null);
			if (StringUtils.isBlank(budgetItemBgNumber)){
				throw new IllegalArgumentException(ResManager.loadKDString("预算配置中未找到标准预算项映射。", "ProjectExecstatusEditPlugin_11", "pmgt-pmsc-formplugin", new Object[0]));
			}
			accountToSubjectMap.put(budgetItemNumber, budgetItemBgNumber);
			String orgNumber = actualBudgetEntry.getDynamicObject("realundertakeorg").getString("number");
			String orgBgNumber = effectiveBudgetResult.stream().filter(
							bud -> StringUtils.equals(bud.getJSONObject("Entity").getString("number"), orgNumber)
					).map(bud -> bud.getJSONObject("Entity").getString("bgnumber"))
					.findFirst().orElse(null);
			if (StringUtils.isBlank(orgBgNumber)){
				throw new IllegalArgumentException(ResManager.loadKDString("预算配置中未找到组织映射。", "ProjectExecstatusEditPlugin_12", "pmgt-pmsc-formplugin", new Object[0]));
			}
			orgToEntityMap.put(orgNumber, orgBgNumber);
			if (StringUtils.equals(budgetQueryType, CUMULATIVE_BALANCE)){
				return String.format("%s#%s",orgBgNumber,budgetItemBgNumber);
			}else {
				String period = formatPeriod(actualBudgetEntry.getDate("realundertakeperiod"));
				return String.format("%s#%s#%s", orgBgNumber,
						budgetItemBgNumber,
						period);
			}
		}));
		// Sums realundertakeamt per key to get each group's approval amount; for example, rows of
		// 600 and 400 under the same key give 1000.
		orgAndProByBudgetEntry.forEach((key, orgAndProBudgetGroup) -> {
			orgBudgetToApprovalAmtMap.put(key, orgAndProBudgetGroup.stream().map(actualBudgetEntry -> {
				return actualBudgetEntry.getBigDecimal("realundertakeamt");
			}).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
		});
		// The peek copies the mapped subject name onto each real row as it is collected. The
		// grouping key here pairs the plain org number with the account bgnumber.
		Map<String, List<DynamicObject>> orgSubjectEntries = realBudgetEntries.stream().peek(actualBudgetEntry -> {
			String orgNumber = actualBudgetEntry.getDynamicObject("realundertakeorg").getString(NUMBER);
			String realProBudgetNumber = actualBudgetEntry.getDynamicObject("realbudgetitem").getString(NUMBER);
			String key = String.format("%s#%s", orgNumber, realProBudgetNumber);
			String subjectName = budgetNameSubjectMap.get(key);
			if (StringUtils.isNotEmpty(subjectName)) {
				actualBudgetEntry.set("realprobudgetname", subjectName);
			}
		}).collect(Collectors.groupingBy(actualBudgetEntry -> {
			String number = actualBudgetEntry.getDynamicObject("realbudgetitem").getString(NUMBER);
			logger.info("actualBudgetEntry number result:{}", number);
			JSONObject target = effectiveBudgetResult.stream().filter(budget -> StringUtils.equals(budget.getJSONObject("Account").getString("number"), number)).findFirst().orElse(null);
			if (target == null) {
				throw new IllegalArgumentException(ResManager.loadKDString("无法获取科目对应的预算项映射。", "ProjectExecstatusEditPlugin_13", "pmgt-pmsc-formplugin", new Object[0]));
			}
			return String.format("%s#%s", actualBudgetEntry.getDynamicObject("realundertakeorg").getString(NUMBER),
					target.getJSONObject("Account").getString("bgnumber"));
		}));
		// Each org/account group is split by period#project number, and each subgroup yields one
		// budgetentry row. The row is added before any lookup, so the early returns below take it
		// out again.
		orgSubjectEntries.forEach((orgSubjectKey, orgAndProBudgetGroup) -> {
			orgAndProBudgetGroup.stream().collect(Collectors.groupingBy(actualBudgetEntry -> String.format("%s#%s",
					formatPeriod(actualBudgetEntry.getDate("realundertakeperiod")),
					actualBudgetEntry.getString("realpronumber")))
			).forEach((periodProjectKey, periodProjectGroup) -> {
				DynamicObject currentEntry = currentEntries.addNew();
				// 找到对应的 标准预算名称
				List<String> subjectBudgetKeys = periodProjectGroup.stream().map(budget -> {
					String budgetItemNumber = budget.getDynamicObject("realbudgetitem").getString(NUMBER);
					String budgetItemBgNumber = accountToSubjectMap.get(budgetItemNumber);
					String orgNumber = budget.getDynamicObject("realundertakeorg").getString(NUMBER);
					String orgBgNumber = orgToEntityMap.get(orgNumber);
					String period;
					if (StringUtils.equals(budgetQueryType, CUMULATIVE_BALANCE)){
						period = formatPeriod(new Date());
					}else {
						period = formatPeriod(budget.getDate("realundertakeperiod"));
					}
					return String.format("%s#%s#%s", orgBgNumber, budgetItemBgNumber, period);
				}).filter(Objects::nonNull).collect(Collectors.toList());
				// The first candidate key found in the balance map supplies the account and entity
				// used for the row.
				JSONObject performanceData = subjectBudgetKeys.stream().map(orgSubjectPeriodBalanceMap::get).filter(Objects::nonNull).findFirst().orElse(null);
				if (performanceData == null) {
					currentEntries.remove(currentEntry);
					return;
				}
				DynamicObject example = periodProjectGroup.get(0);
				JSONObject account = performanceData.getJSONObject("Account");
				JSONObject entity = performanceData.getJSONObject("Entity");
				// The first row's amount becomes undertakeamt; usedamt is that amount minus the
				// allocated balance.
				BigDecimal budget = example.getBigDecimal("realundertakeamt");
				// 明细设置
				String realProBudgetName = account.getString("bgname");
				currentEntry.set("accountname", realProBudgetName);
				currentEntry.set("seq", example.get("seq"));
				currentEntry.set("accountnumber", account.getString("bgnumber"));
				currentEntry.set("entryproname", example.getString("realproname"));
				currentEntry.set("entryproid", example.getLong("realproid"));
				currentEntry.set("entrypronumber", example.getString("realpronumber"));
				DynamicObject org = example.getDynamicObject("realundertakeorg");
				currentEntry.set("undertakeorg", org);
				currentEntry.set("undertakeperiod", example.getDate("realundertakeperiod"));
				currentEntry.set("undertakeamt", budget);
				currentEntry.set("budgetitem", example.getDynamicObject("realbudgetitem"));

				// 预算余额记录进行分摊计算
				BigDecimal totalBudgetEntry = periodProjectGroup.stream().map(actualBudgetEntry -> actualBudgetEntry.getBigDecimal("realundertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				// key and balanceKey are built the same way: key finds the group's total approval
				// amount, and balanceKey finds the queried balance.
				String key;
				String balanceKey;
				if (StringUtils.equals(budgetQueryType, CUMULATIVE_BALANCE)){
					key = String.format("%s#%s", entity.getString("bgnumber"), account.getString("bgnumber"));
					balanceKey = String.format("%s#%s", entity.getString("bgnumber"), account.getString("bgnumber"));
				}else {
					String period = formatPeriod(example.getDate("realundertakeperiod"));
					key = String.format("%s#%s#%s", entity.getString("bgnumber"), account.getString("bgnumber"),period);
					balanceKey = String.format("%s#%s#%s", entity.getString("bgnumber"), account.getString("bgnumber"),period);
				}
				BigDecimal approvalAmt = orgBudgetToApprovalAmtMap.get(key);
				if (approvalAmt==null){
					currentEntries.remove(currentEntry);
					return;
				}
				BigDecimal orgSubjectBalance = orgSubjectBalanceMap.get(balanceKey);
				BigDecimal balance = BigDecimal.ZERO;
				// Apportioning: the ratio is subgroup total over group total to 10 decimal places,
				// and the balance is the group balance times that ratio rounded to 2. Example:
				// totals 600 of 1000 and a balance of 250.00 give ratio 0.6 and 150.00. A zero
				// approval amount leaves the balance at zero.
				if (approvalAmt.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal ratio = totalBudgetEntry.divide(approvalAmt, 10, RoundingMode.HALF_UP);
					balance = orgSubjectBalance.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
				}
				// 余额
				currentEntry.set("amount", balance == null ? BigDecimal.ZERO : balance);
				// 已使用金额
				currentEntry.set("usedamt", budget.subtract(balance));
			});
		});

		//尾差补差
		adjustAmtGap(currentEntries,orgSubjectBalanceMap,orgToEntityMap);
		// Rows are ordered by the seq copied from the real budget rows.
		currentEntries.sort(Comparator.comparingInt(o -> o.getInt("seq")));
		// budgetbalance is the total of the row balances, rounding corrections included.
		this.getModel().setValue("budgetbalance", currentEntries.stream().map(entry -> entry.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
		// updateEntryCache is needed because rows were added straight to the collection rather
		// than through the model.
		this.getModel().updateEntryCache(currentEntries);
		this.getView().updateView("budgetentry");
	}

	/**
	 * Regroups the built rows by the same key as the balance map: entity bgnumber via
	 * orgToEntityMap, account bgnumber, and period unless in cumulative mode. When the rows'
	 * amounts do not add up to the queried balance, the difference is added to one row. Example:
	 * 100.00 split in thirds gives 33.33 three times, or 99.99, so 0.01 is added to the amount,
	 * and taken from usedamt, of the row with the largest amount.
	 */
	private void adjustAmtGap(DynamicObjectCollection currentEntries, Map<String, BigDecimal> orgSubjectMap,Map<String, String> orgToEntityMap) {
		String budgetQueryType = (String)this.getModel().getValue("budgetquerytype");
		Map<String, List<DynamicObject>> balanceKeyEntries = currentEntries.stream().collect(
				Collectors.groupingBy(currentEntry -> {
					String orgNumber = currentEntry.getDynamicObject("undertakeorg").getString(NUMBER);
					String accountNumber = currentEntry.getString("accountnumber");
					logger.info("尾差计算前：{}",currentEntry.getBigDecimal("amount"));
					if(StringUtils.equals(budgetQueryType, CUMULATIVE_BALANCE)){
						return String.format("%s#%s",orgToEntityMap.get(orgNumber),accountNumber);
					}else {
						return String.format("%s#%s#%s",orgToEntityMap.get(orgNumber),accountNumber,formatPeriod(currentEntry.getDate("undertakeperiod")));
					}
				}));
		balanceKeyEntries.forEach((k,v)->{
			BigDecimal totalCurrentEntriesAmt = v.stream().map(entry -> entry.getBigDecimal("amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal budgetBalance = orgSubjectMap.get(k);
			if (budgetBalance.compareTo(totalCurrentEntriesAmt)!=0){
				BigDecimal amtGap = budgetBalance.subtract(totalCurrentEntriesAmt);
				DynamicObject maxAmtObject = v.stream().max(Comparator.comparing(a -> a.getBigDecimal("amount"))).get();
				maxAmtObject.set("amount",maxAmtObject.getBigDecimal("amount").add(amtGap));
				maxAmtObject.set("usedamt",maxAmtObject.getBigDecimal("usedamt").subtract(amtGap));
			}
		});
	}

	/**
	 * Formats a date as FY, the year, .M and the two-digit month, for example March becomes
	 * FY<year>.M03; Calendar months start at 0, hence the +1.
	 */
	private String formatPeriod(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		return String.format("FY%s.M%s", year, String.format("%02d", month));
	}

	/**
	 * Builds the balance lookup with the same key shape as the grouping in fillBudgetInfoData;
	 * when keys repeat, the later record's balance wins.
	 */
	@NotNull
	private Map<String, BigDecimal> getOrgSubjectBalanceMap(List<JSONObject> balanceInfoList, String budgetQueryType) {
		Map<String, BigDecimal> orgSubjectBalanceMap;
		if(StringUtils.equals(budgetQueryType,CUMULATIVE_BALANCE)){
			orgSubjectBalanceMap = balanceInfoList.stream().collect(Collectors.toMap(budgetEntry -> {
				return String.format("%s#%s",
						budgetEntry.getJSONObject("Entity").getString("bgnumber"),
						budgetEntry.getJSONObject("Account").getString("bgnumber")
				);
			}, budgetEntry -> budgetEntry.getBigDecimal("balance"), (oldValue, newValue) -> newValue));
		}else {
			orgSubjectBalanceMap = balanceInfoList.stream().collect(Collectors.toMap(budgetEntry -> {
				return String.format("%s#%s#%s",
						budgetEntry.getJSONObject("Entity").getString("bgnumber"),
						budgetEntry.getJSONObject("Account").getString("bgnumber"),
						budgetEntry.getJSONObject("BudgetPeriod").getString(NUMBER)
				);
			}, budgetEntry -> budgetEntry.getBigDecimal("balance"), (oldValue, newValue) -> newValue));
		}
		return orgSubjectBalanceMap;
	}

	/**
	 * Reads the model id and busmodelid from the first array element and the dimension number from
	 * the last, then builds one query map per effective row. Cumulative mode calls
	 * queryTotalBalances and rebuilds records from its keyed result; otherwise queryMemBalance
	 * returns records directly. Either way the returned objects carry Entity, Account,
	 * BudgetPeriod and balance.
	 */
	@NotNull
	public List<JSONObject> getBalanceInfo(String billNo, JSONArray resultArray, List<JSONObject> effectiveBudgetResult,String budgetQueryType) {
		final Long modelId = JSON.parseObject(resultArray.get(0).toString()).getJSONObject("model").getLong("id");
		final String dimNumber = JSON.parseObject(resultArray.get(resultArray.size() - 1).toString()).getString(NUMBER);
		final Long busModelId = JSON.parseObject(resultArray.get(0).toString()).getJSONObject("model").getLong("busmodelid");
		List<JSONObject> balanceInfoList;
		// 累计余额
		if(StringUtils.equals(budgetQueryType, CUMULATIVE_BALANCE)){
			Calendar calendar = DateUtils.toCalendar(new Date());
			// 获取月份（注意月份是基于 0 的，所以需要加 1 以得到实际的月份）
			int currentMonth = calendar.get(Calendar.MONTH) + 1;
			// The two-digit month, such as 03, is used to rewrite each row's Period to the current
			// month.
			String currentMonthString = String.format("%02d",currentMonth);
			// 获取有效的查询参数
			final List<Map<String, String>> params = effectiveBudgetResult.stream().map(budgetEntryJson -> {
				Map<String, String> param = buildParamMap(budgetEntryJson);
				param.put("Entity", budgetEntryJson.getJSONObject("Entity").getString("bgnumber"));
				// Rows without a Year dimension get BudgetPeriod set to the current month; rows
				// with one get Period, with every two-digit run replaced by the current month
				// (M03 becomes M12 in December), plus Year.
				if (budgetEntryJson.getJSONObject("Year") == null) {
					param.put("BudgetPeriod", formatPeriod(new Date()));
				}else {
					String periodString = budgetEntryJson.getJSONObject("Period").getString(NUMBER);
					param.put("Period",periodString.replaceAll("[0-9]{2}",currentMonthString));
					param.put("Year", budgetEntryJson.getJSONObject("Year").getString(NUMBER));
				}
				param.put("Currency", budgetEntryJson.getJSONObject("Currency").getString(NUMBER));
				param.put("Version", budgetEntryJson.getJSONObject("Version").getString(NUMBER));
				param.put("Account", budgetEntryJson.getJSONObject("Account").getString("bgnumber"));
				// The dimension named by the last array element carries the bill number, so
				// balances are queried for this approval bill.
				param.put(dimNumber, billNo);
				return param;
			}).collect(Collectors.toList());

			// 查询余额信息
			String totalBalancesResult = BudgetCtrlHelper.queryTotalBalances(modelId, busModelId, params);
			// 返回余额解析 并包装成key一致格式
			balanceInfoList = JSON.parseObject(totalBalancesResult).entrySet().stream().map(entry -> {
				// Result keys are split into "!"-separated segments, and an entry is matched to
				// the first effective row whose entity and account bgnumbers occur as substrings
				// of the Entity and Account segments; unmatched entries become null and are
				// dropped.
				JSONObject budgetEntry = effectiveBudgetResult.stream().filter(budget -> {
					return getValueByKeywords(entry.getKey(),  "Entity") != null
							&& getValueByKeywords(entry.getKey(),  "Entity").contains(budget.getJSONObject("Entity").getString("bgnumber"))
							&& getValueByKeywords(entry.getKey(),  "Account") != null
							&& getValueByKeywords(entry.getKey(),  "Account").contains(budget.getJSONObject("Account").getString("bgnumber"));
				}).findFirst().orElse(null);
				if (budgetEntry != null) {
					JSONObject object = new JSONObject();
					// The balance value passes through a double before BigDecimal.valueOf.
					object.put("balance", BigDecimal.valueOf(Double.parseDouble(entry.getValue().toString())));
					JSONObject account = new JSONObject();
					account.put("name", budgetEntry.getJSONObject("Account").getString("name"));
					account.put(NUMBER, budgetEntry.getJSONObject("Account").getString(NUMBER));
					account.put("bgnumber", budgetEntry.getJSONObject("Account").getString("bgnumber"));
					account.put("bgname", budgetEntry.getJSONObject("Account").getString("bgname"));
					JSONObject entity = new JSONObject();
					entity.put(NUMBER, budgetEntry.getJSONObject("Entity").getString(NUMBER));
					entity.put("bgnumber", budgetEntry.getJSONObject("Entity").getString("bgnumber"));
					JSONObject period = new JSONObject();
					// Every rebuilt record takes its period from the first query map, so the
					// records key the same way as the current-month candidate keys in
					// fillBudgetInfoData.
					period.put(NUMBER, params.get(0).get("BudgetPeriod"));
					object.put("Account", account);
					object.put("Entity", entity);
					object.put("BudgetPeriod", period);
					return object;
				}
				return null;
			}).filter(Objects::nonNull).collect(Collectors.toList());
		}else {
			// 获取有效的查询参数
			final List<Map<String, String>> params = effectiveBudgetResult.stream().map(budgetEntryJson -> {
				Map<String, String> param = buildParamMap(budgetEntryJson);
				param.put("Entity", budgetEntryJson.getJSONObject("Entity").getString("bgnumber"));
				if (budgetEntryJson.getJSONObject("Year") == null) {
					param.put("BudgetPeriod", budgetEntryJson.getJSONObject("BudgetPeriod").getString(NUMBER));
				}else {
					param.put("Period",budgetEntryJson.getJSONObject("Period").getString(NUMBER));
					param.put("Year",budgetEntryJson.getJSONObject("Year").getString(NUMBER));
				}
				param.put("Currency", budgetEntryJson.getJSONObject("Currency").getString(NUMBER));
				param.put("Version", budgetEntryJson.getJSONObject("Version").getString(NUMBER));
				param.put("Account", budgetEntryJson.getJSONObject("Account").getString("bgnumber"));
				param.put(dimNumber, billNo);
				return param;
			}).collect(Collectors.toList());
			// 查询余额信息
			String memBalancesResultString = BudgetCtrlHelper.queryMemBalance(modelId, params);
			// Maps entity bgnumber to plain entity number; the later of any duplicates wins.
			Map<String, String> orgMap = effectiveBudgetResult.stream().collect(Collectors.toMap(
					entry -> {
						JSONObject entity = entry.getJSONObject("Entity");
						return entity.getString("bgnumber");
					},
					entry -> entry.getJSONObject("Entity").getString(NUMBER),
					(oldValue, newValue) -> newValue));
			// Every returned record must have an account bgnumber found in the effective rows,
			// otherwise the lookup throws and the whole fill stops.
			balanceInfoList = JSON.parseArray(memBalancesResultString).toJavaList(JSONObject.class)
					.stream().peek(entry -> {
						String bgnumber = entry.getJSONObject("Account").getString("bgnumber");
						JSONObject target = effectiveBudgetResult.stream().filter(budget -> {
							return StringUtils.equals(budget.getJSONObject("Account").getString("bgnumber"), bgnumber);
						}).findFirst().orElse(null);
						if (target == null) {
							throw new IllegalArgumentException(ResManager.loadKDString("无法获取科目对应的预算项映射。", "ProjectExecstatusEditPlugin_13", "pmgt-pmsc-formplugin", new Object[0]));
						}
						// The account number on the record is set to the matched bgnumber, not to
						// the plain item number.
						String number = target.getJSONObject("Account").getString("bgnumber");
						entry.getJSONObject("Account").put(NUMBER, number);
						entry.getJSONObject("Entity").put(NUMBER,orgMap.get(entry.getJSONObject("Entity").get(NUMBER)));
						entry.getJSONObject("Entity").put("bgnumber",entry.getJSONObject("Entity").get("bgnumber"));
					}
			).collect(Collectors.toList());
		}
		return balanceInfoList;
	}

	/**
	 * Splits text on "!" and returns the first segment containing the keyword, or null when none
	 * does.
	 */
	private String getValueByKeywords(String text, String keywords) {
		String[] split = text.split("!");
		Optional<String> optional = Arrays.stream(split)
				.filter((String sp) -> sp.contains(keywords))
				.findFirst();
		return optional.orElse(null);
	}


	/**
	 * Turns every non-null field of a budget row into a string parameter. Nested objects give
	 * their bgnumber, or their number when bgnumber is blank, and scalars give toString. Callers
	 * then overwrite the named dimensions.
	 */
	protected Map<String, String> buildParamMap(JSONObject budgetEntryJson) {
		Map<String, String> param = new HashMap<>();
		Map<String, Object> jsonParam = (Map<String, Object>) JSONObject.toJavaObject(budgetEntryJson, Map.class);
		jsonParam.forEach((key,value)->{
			if (value != null){
				if (value instanceof JSONObject) {
					String bgnumber = ((JSONObject) value).getString("bgnumber");
					String number = ((JSONObject) value).getString(NUMBER);
					param.put(key, StringUtils.isBlank(bgnumber)?number:bgnumber);
				}else {
					param.put(key, value.toString());
				}
			}
		});
		return param;
	}

	/**
	 * Starts from the approval's own realbudgetentry rows and replaces them with those of the
	 * project's latest valid budget record when one exists.
	 */
	private DynamicObjectCollection getRealBudgetEntries(DynamicObject proApprovalInfo) {
		DynamicObjectCollection realBudgetEntries = proApprovalInfo.getDynamicObjectCollection("realbudgetentry");
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		DynamicObject outBudgetInfo = getOutBudgetInfo((Long) project.getPkValue());
		if (outBudgetInfo != null) {
			realBudgetEntries = outBudgetInfo.getDynamicObjectCollection("realbudgetentry");
		}
		return realBudgetEntries;
	}

	/**
	 * Loads ids of valid budget records for the project ordered by budgetstage.seqno descending,
	 * then fully loads the first, which has the highest stage seqno; returns null when there is
	 * none.
	 */
	private DynamicObject getOutBudgetInfo(Long projectId) {
		DynamicObject billObj = null;
		QFilter proFilter = new QFilter("project", "=", projectId);
		QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
		DynamicObject[] proBudgets = BusinessDataServiceHelper.load("pmco_budgetrecord", "id",
				new QFilter[]{proFilter, validFilter}, " budgetstage.seqno desc");
		if (proBudgets.length >= 1) {
			billObj = proBudgets[0];
			billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "pmco_budgetrecord");
		}
		return billObj;
	}

	/**
	 * Clears the stage rows and budget balances first. A null project resets both statuses and unlocks newstatus.
	 * Otherwise the project is refused while another unaudited bill for it exists (this bill is
	 * excluded by id), and the bill number is shown from the first record by auditdate descending.
	 */
	private void changeProject(ChangeData changeData) {
		DynamicObject project = (DynamicObject) changeData.getNewValue();
		this.getModel().deleteEntryData("entryentity");
		// The previous project's budget balances go too; a financial close refills them.
		this.getModel().deleteEntryData("budgetentry");
		this.getModel().setValue("budgetbalance", null);
		this.getModel().setValue("oribudgetbalance", null);
		if (project == null) {
			this.getModel().setValue("prestatus", null);
			this.getModel().setValue("newstatus", null);
			this.getView().setEnable(Boolean.TRUE, "newstatus");
		} else {
			QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
			QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
			QFilter execFilter = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
			String selectProperties = String.join(",", "billno");
			DynamicObject[] projectExecStatusArray = BusinessDataServiceHelper.load("pmsc_projectexecstatus",
					selectProperties, new QFilter[] {statusFilter, projectFilter, execFilter},
					"auditdate desc");
			if (projectExecStatusArray.length > 0) {
				this.getView()
						.showTipNotification(String.format(
								ResManager.loadKDString("当前项目存在未审核的项目状态变更单“%s”。", "ProjectExecstatusEditPlugin_14", "pmgt-pmsc-formplugin", new Object[0]),
								projectExecStatusArray[0].getString("billno")));
				// Clearing project raises propertyChanged again with null, which runs the reset
				// branch above.
				this.getModel().setValue("project", null);
				return;
			}
			// A business-closed project forces newstatus to financial close and locks it. That
			// setValue is not inside init, so changeNewStatus runs with its reference check and
			// budget fill.
			DynamicObject proStatus = project.getDynamicObject("prostatus");
			this.getModel().setValue("prestatus", proStatus);
			if (proStatus!=null && StringUtils.equals(proStatus.getString(NUMBER),ProjectStatusEnum.BUSSINESS_CLOSE.getValue())){
				DynamicObject newStatus = BusinessDataServiceHelper.loadSingle("bd_projectstatus", "id", new QFilter[]{new QFilter(NUMBER, "=", ProjectStatusEnum.FINANCIAL_CLOSE.getValue())});
				this.getModel().setValue("newstatus",newStatus);
				this.getView().setEnable(Boolean.FALSE, "newstatus");
			}else {
				this.getModel().setValue("newstatus", null);
				this.getView().setEnable(Boolean.TRUE, "newstatus");
			}
			DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
			if (projectApproval!=null) {
				this.getModel().setValue("currency", projectApproval.get("currencyfield"));
				this.getModel().setValue("budgetcontrolmode", projectApproval.get("budgetcontrolmode"));
			}
			projectFilter = new QFilter("project", "=", project.getPkValue());
			// Stage rows are added straight to the data entity, ordered by stage serial, with ids
			// pre-generated by DB.genLongIds for the entry table. Previous and latest percent both
			// start at the stored percentage.
			DynamicObjectCollection proStageCollection = this.getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			selectProperties = String.join(",", "projectstage", "statuspercent");
			DynamicObject[] proStatusArray = BusinessDataServiceHelper.load("pmas_prostatus", selectProperties,
					projectFilter.toArray(), "projectstage.serial");
			if (proStatusArray.length > 0) {
				long[] ids = DB.genLongIds("t_pmsc_projectstatusentry", proStatusArray.length);
				for (int i = 0; i < proStatusArray.length; i++) {
					proStatus = proStatusArray[i];
					DynamicObject proStageEntry = proStageCollection.addNew();
					proStageEntry.set("id", ids[i]);
					DynamicObject currentEntryProjectStage = proStatus.getDynamicObject("projectstage");
					proStageEntry.set("projectstage", currentEntryProjectStage);
					proStageEntry.set("previouspercent", proStatus.getBigDecimal("statuspercent"));
					proStageEntry.set("latestpercent", proStatus.getBigDecimal("statuspercent"));
				}
				this.getModel().updateEntryCache(proStageCollection);
				this.getView().updateView("entryentity");
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit newStatusControl = this.getControl("newstatus");
		newStatusControl.addBeforeF7SelectListener(this);
		BasedataEdit projectControl = this.getControl("project");
		projectControl.addBeforeF7SelectListener(this);
		BasedataEdit stageNewStatusControl = this.getControl("stagenewstatus");
		stageNewStatusControl.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String propName = beforeF7SelectEvent.getProperty().getName();
		if(propName.equals("newstatus")) {
			DynamicObject project = this.getModel().getDataEntity().getDynamicObject("project");
			DynamicObject preStatus = this.getModel().getDataEntity().getDynamicObject("prestatus");
			if (project != null){
				if(preStatus !=null){
					DynamicObject bdProjectStatus = BusinessDataServiceHelper.loadSingle(preStatus.getPkValue(), PROSTATUS_FORM_KEY);
					String direction = bdProjectStatus.getString("direction");
					DynamicObjectCollection  nextStatus = bdProjectStatus.getDynamicObjectCollection("nextstatus");
					if(StringUtils.isNotBlank(direction) && !nextStatus.isEmpty() ){
						// Collects the ids of the statuses held in the nextstatus multi-value
						// field.
						List<Long> statusIdList =  nextStatus.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
						ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
						if("0".equals(direction)){
							parameter.getListFilterParameter().getQFilters().add(new QFilter("id","not in",statusIdList));
						}else if("1".equals(direction)){
							parameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",statusIdList));
						}
					}
				}
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ProjectExecstatusEditPlugin_1", "pmgt-pmsc-formplugin", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String billStatus = (String) this.getModel().getValue("billstatus");
		if (!StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
			Object year = this.getModel().getValue("year");
			if (year == null) {
				this.getModel().setValue("year", new Date());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		String billStatus = (String) this.getModel().getValue("billstatus");
		if (project != null && StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
			DynamicObject proStatus = project.getDynamicObject("prostatus");
			if (proStatus!=null && StringUtils.equals(proStatus.getString(NUMBER),ProjectStatusEnum.FINANCIAL_CLOSE.getValue())){
				this.getView().showTipNotification(ResManager.loadKDString("当前项目已财务关闭，无法再更改其他状态。", "ProjectExecstatusEditPlugin_15", "pmgt-pmsc-formplugin", new Object[0]));
				this.getModel().setValue("project", null);
			}else {
				this.getModel().setValue("prestatus", proStatus);
				if (proStatus!=null && StringUtils.equals(proStatus.getString(NUMBER), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())){
					DynamicObject newStatus = BusinessDataServiceHelper.loadSingle("bd_projectstatus", "id", new QFilter[]{new QFilter(NUMBER, "=", ProjectStatusEnum.FINANCIAL_CLOSE.getValue())});
					this.getModel().setValue("newstatus",newStatus);
					this.getView().setEnable(Boolean.FALSE, "newstatus");
				}
			}
		}
		if (project != null && StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
			this.updateProjectStageStatusEntry();
		}
		this.getModel().setDataChanged(false);
	}

	/**
	 * For each stage row, reloads the stored percentage for the project and stage (a missing
	 * record counts as zero) and writes it into previouspercent when it differs, for example 40
	 * becomes 60. The bill is saved directly only when some row changed; latestpercent is never
	 * touched. One query runs per row.
	 */
	protected void updateProjectStageStatusEntry() {
		boolean needSave = false;
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		DynamicObjectCollection projectStageStatusEntries = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		for (DynamicObject projectStageStatusEntry : projectStageStatusEntries) {
			DynamicObject projectStage = projectStageStatusEntry.getDynamicObject("projectstage");
			QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
			QFilter projectStageFilter = new QFilter("projectstage", "=", projectStage.getPkValue());
			String selectProperties = String.join(",", "statuspercent");
			DynamicObject projectStatus = BusinessDataServiceHelper.loadSingle("pmas_prostatus", selectProperties,
					new QFilter[] {projectFilter, projectStageFilter});
			BigDecimal previousPercent = projectStageStatusEntry.getBigDecimal("previouspercent");
			BigDecimal statusPercent = projectStatus != null ? projectStatus.getBigDecimal("statuspercent")
					: BigDecimal.ZERO;
			if (previousPercent.compareTo(statusPercent) != 0) {
				needSave = true;
				projectStageStatusEntry.set("previouspercent", statusPercent);
			}
		}
		this.getModel().updateEntryCache(projectStageStatusEntries);
		this.getView().updateView("entryentity");
		if (needSave) {
			SaveServiceHelper.update(this.getModel().getDataEntity());
		}
	}
}
