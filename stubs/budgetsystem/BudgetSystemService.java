/*
 * Stand-in for the budget system, a separate server that the project asks for budget balances.
 * It computes its answers from its own tables in the store: eb_member maps an org number
 * (dimension "Entity") or a budget item number (dimension "Account") to a member; eb_balance
 * holds budget and used amounts by entity and account member, period ("FY2026.M03") and approval
 * bill number (project). It has one budget model and one version.
 */
package budgetsystem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BudgetSystemService {
    private static final long MODEL_ID = 1001L;
    private static final long BUS_MODEL_ID = 1002L;
    private static final String VERSION = "Base";
    /** The dimension that carries the approval bill number. */
    private static final String BILL_DIMENSION = "Project";

    public static Object invoke(String method, Object... params) {
        if ("adjust".equals(method)) {
            return adjust(JSON.parseObject((String) params[1]));
        }
        if ("queryMemBalance".equals(method)) {
            checkModel((Long) params[0], BUS_MODEL_ID);
            return queryMemBalance(JSON.parseArray((String) params[1]));
        }
        checkModel((Long) params[0], (Long) params[1]);
        return queryTotalBalances(JSON.parseArray((String) params[2]));
    }

    /**
     * QUERYBALANCE: [model, the first k-1 request rows echoed, k effective rows (one per real
     * budget row whose org and item are mapped), the bill number dimension].
     */
    private static String adjust(JSONObject approval) {
        if (!"1".equals(approval.getString("budgetctrl"))) {
            throw new IllegalStateException("立项单" + approval.getString("billno") + "未启用预算控制。");
        }
        JSONArray rows = approval.getJSONArray("rows");
        if (rows.isEmpty()) {
            throw new IllegalStateException("立项单" + approval.getString("billno") + "没有预算明细。");
        }
        List<JSONObject> effective = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject entity = member("Entity", "number", row.getString("org"));
            DynamicObject account = member("Account", "number", row.getString("item"));
            if (entity == null || account == null) {
                continue;
            }
            JSONObject result = new JSONObject();
            result.put("Entity", object("number", row.getString("org"), "bgnumber", entity.getString("member")));
            result.put("Account", object("number", row.getString("item"), "bgnumber", account.getString("member"),
                    "bgname", account.getString("name"), "name", row.getString("itemname")));
            String date = row.getString("period");
            result.put("BudgetPeriod", object("number", "FY" + date.substring(0, 4) + ".M" + date.substring(5, 7)));
            result.put("Currency", object("number", approval.getString("currency")));
            result.put("Version", object("number", VERSION));
            effective.add(result);
        }
        JSONArray answer = new JSONArray();
        answer.add(object("model", object("id", MODEL_ID, "busmodelid", BUS_MODEL_ID)));
        answer.addAll(rows.subList(0, Math.max(effective.size() - 1, 0)));
        answer.addAll(effective);
        answer.add(object("number", BILL_DIMENSION));
        return answer.toJSONString();
    }

    /** One record per query map: the balance of its entity, account, period and bill. */
    private static String queryMemBalance(JSONArray queries) {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < queries.size(); i++) {
            JSONObject query = queries.getJSONObject(i);
            String entity = query.getString("Entity");
            String period = query.getString("BudgetPeriod");
            JSONObject record = new JSONObject();
            String account = query.getString("Account");
            record.put("Entity", object("number", entity, "bgnumber", entity));
            record.put("Account", object("bgnumber", account, "bgname", member("Account", "member", account).getString("name")));
            record.put("BudgetPeriod", object("number", period));
            record.put("balance", balance(query, period, true));
            answer.add(record);
        }
        return answer.toJSONString();
    }

    /** Keyed by the query's dimensions joined with "!": the balance over the periods up to the one asked. */
    private static String queryTotalBalances(JSONArray queries) {
        JSONObject answer = new JSONObject(true);
        for (int i = 0; i < queries.size(); i++) {
            JSONObject query = queries.getJSONObject(i);
            String period = query.getString("BudgetPeriod");
            String key = String.join("!", "Entity:" + query.getString("Entity"), "Account:" + query.getString("Account"),
                    "BudgetPeriod:" + period, BILL_DIMENSION + ":" + query.getString(BILL_DIMENSION));
            answer.put(key, balance(query, period, false));
        }
        return answer.toJSONString();
    }

    private static BigDecimal balance(JSONObject query, String period, boolean thatPeriodOnly) {
        QFilter[] filters = {new QFilter("entity", "=", query.getString("Entity")),
                new QFilter("account", "=", query.getString("Account")),
                new QFilter("project", "=", query.getString(BILL_DIMENSION))};
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject row : BusinessDataServiceHelper.load("eb_balance", "budget,used", filters)) {
            int order = row.getString("period").compareTo(period);
            if (thatPeriodOnly ? order == 0 : order <= 0) {
                balance = balance.add(row.getBigDecimal("budget")).subtract(row.getBigDecimal("used"));
            }
        }
        return balance;
    }

    /** The eb_member row of a dimension whose field (its number or its member) holds the value. */
    private static DynamicObject member(String dimension, String field, String value) {
        return BusinessDataServiceHelper.loadSingle("eb_member", "member,name",
                new QFilter[] {new QFilter("dimension", "=", dimension), new QFilter(field, "=", value)});
    }

    /** A JSON object of name and value pairs; an empty value stays empty. */
    private static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static void checkModel(long modelId, long busModelId) {
        if (modelId != MODEL_ID || busModelId != BUS_MODEL_ID) {
            throw new IllegalArgumentException("预算体系不存在：" + modelId);
        }
    }
}
