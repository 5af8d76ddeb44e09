/*
 * Talks to the budget system for the project approval bill: the balance query for an approval,
 * and balances by member or in total. The budget system answers with JSON text; a refusal comes
 * back as an exception that carries its message.
 */
package kd.pmgt.pmbs.servicehelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;

/**
 * Stateless; every request goes through invoke to the same BudgetService, and each reply is handed
 * back as raw JSON text for the caller to parse.
 */
public class BudgetCtrlHelper {
    /**
     * Cloud, app and service name that together address the budget service.
     */
    private static final String CLOUD_ID = "budget";
    private static final String APP_ID = "budget";
    private static final String SERVICE_NAME = "BudgetService";

    /**
     * 项目的立项单，没有项目或立项单时为 null
     */
    public static DynamicObject getProjectApproval(DynamicObject project) {
        // No project means no lookup and a null result.
        if (project == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
    }

    /**
     * 把立项单的预算明细（组织、预算项、期间、金额）和出包预算项送到预算系统执行 ctrlEnum 指定的操作
     */
    public static String invokeAdjustInterface(DynamicObject approval, BudgetCtrlEnum ctrlEnum) {
        JSONObject data = new JSONObject();
        data.put("billno", approval.getString("billno"));
        data.put("budgetctrl", approval.getString("budgetctrl"));
        DynamicObject currency = approval.getDynamicObject("currencyfield");
        // The currency goes as its number, or as null when the approval has none.
        data.put("currency", currency == null ? null : currency.getString("number"));
        JSONArray rows = new JSONArray();
        for (DynamicObject entry : approval.getDynamicObjectCollection("realbudgetentry")) {
            JSONObject row = new JSONObject();
            // Every real-budget row must have its organization, budget item and period set, since
            // each is read without a null check.
            row.put("org", entry.getDynamicObject("realundertakeorg").getString("number"));
            row.put("item", entry.getDynamicObject("realbudgetitem").getString("number"));
            row.put("itemname", entry.getDynamicObject("realbudgetitem").getString("name"));
            row.put("period", new SimpleDateFormat("yyyy-MM-dd").format(entry.getDate("realundertakeperiod")));
            // Amounts are sent as they are, without rounding.
            row.put("amount", entry.getBigDecimal("realundertakeamt"));
            rows.add(row);
        }
        data.put("rows", rows);
        JSONArray outItems = new JSONArray();
        for (DynamicObject out : approval.getDynamicObjectCollection("budgetout")) {
            DynamicObject outItem = out.getDynamicObject("outitem");
            // Outsourced lines without an item are left out of the list.
            if (outItem != null) {
                outItems.add(outItem.getString("number"));
            }
        }
        data.put("budgetout", outItems);
        // The operation goes as the constant's name, e.g. QUERYBALANCE, followed by the whole
        // payload as one JSON string.
        return invoke("adjust", ctrlEnum.name(), data.toJSONString());
    }

    /**
     * 按成员查询各期间余额
     */
    public static String queryMemBalance(Long modelId, List<Map<String, String>> params) {
        // The parameter maps are sent as a single JSON array string after the model id.
        return invoke("queryMemBalance", modelId, JSON.toJSONString(params));
    }

    /**
     * 查询截至所查期间的累计余额
     */
    public static String queryTotalBalances(Long modelId, Long busModelId, List<Map<String, String>> params) {
        return invoke("queryTotalBalances", modelId, busModelId, JSON.toJSONString(params));
    }

    private static String invoke(String method, Object... params) {
        // The varargs reach the service as positional arguments; a reply that is not a String
        // makes the cast throw ClassCastException.
        return (String) DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, method, params);
    }
}
