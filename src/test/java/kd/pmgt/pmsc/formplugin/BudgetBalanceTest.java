/*
 * Opens the budget example as a new bill, picks project 1 and the financial-close status, and
 * checks the budgetentry rows that result. The tests cover balances shared over a cost item's
 * rows, the cumulative query type, rows taken from the latest valid budget record, and the
 * messages for an empty approval or an unmapped organization. Some tests change stored records
 * through BusinessDataServiceHelper.stored, and the form then reads the changed data.
 */
package kd.pmgt.pmsc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Financial close under control-and-adjust: balances from the budget system spread over budgetentry. */
class BudgetBalanceTest extends FormTest {
    /** Each row as "seq amount usedamt accountname". */
    private List<String> closeAndReadRows(String queryType) {
        set("budgetquerytype", queryType);
        set("project", "@pmas_project:1");
        set("newstatus", "@bd_projectstatus:1008");
        // BigDecimal text keeps its scale, so the expected strings also pin the two-decimal
        // precision.
        return model().getEntryEntity("budgetentry").stream().map(row -> row.getInt("seq") + " "
                + row.getBigDecimal("amount") + " " + row.getBigDecimal("usedamt") + " " + row.getString("accountname")).collect(Collectors.toList());
    }

    @Test
    void periodBalancesAreSharedByAmount() {
        open("budget", null, false);
        List<String> rows = closeAndReadRows(null);
        // The three rows of one item share its figures: 33.33 + 33.34 + 33.33 = 100.00 and 266.67
        // + 266.66 + 266.67 = 800.00. The header balance is 100.00 + 250.00 + 300.00 = 650.00.
        assertEquals(List.of("1 33.33 266.67 土建费", "2 33.34 266.66 土建费", "3 33.33 266.67 土建费",
                "4 250.00 350.00 安装费", "5 300.00 100.00 安装费"), rows);
        assertEquals("650.00", FormHost.describe(model().getValue("budgetbalance")));
        set("project", "@pmas_project:2");
        // Changing the project empties the rows and the balance.
        assertEquals(0, model().getEntryRowCount("budgetentry"));
        assertNull(model().getValue("budgetbalance"));
    }

    @Test
    void cumulativeBalancesAreSummedUpToTheCurrentPeriod() {
        open("budget", null, false);
        List<String> rows = closeAndReadRows("cumulativeBalance");
        // Rows 4 and 5 still total 550.00 in amount and 450.00 in used amount, as in the period
        // query, but the split between them differs.
        assertEquals(List.of("4 330.00 270.00 安装费", "5 220.00 180.00 安装费"), rows.subList(3, 5));
    }

    @Test
    void theLatestValidBudgetRecordSuppliesTheRealRows() {
        open("budget", null, false);
        DynamicObject approval = BusinessDataServiceHelper.stored("pmas_pro_approval").get(51L);
        // Three budget records for the same project, with stage numbers 1 to 3. Record 3 is marked
        // invalid, and record n drops the first n + 1 rows of its copy.
        for (long seqno = 1; seqno <= 3; seqno++) {
            DynamicObject record = approval.copy();
            record.set("id", seqno);
            record.set("project", approval.get("pro"));
            record.set("isvalid", seqno == 3 ? "0" : "1");
            DynamicObject stage = new DynamicObject(DynamicObjectType.of("pmco_budgetstage"));
            stage.set("seqno", seqno);
            record.set("budgetstage", stage);
            record.getDynamicObjectCollection("realbudgetentry").subList(0, (int) seqno + 1).clear();
            BusinessDataServiceHelper.stored("pmco_budgetrecord").put(seqno, record);
        }
        // Only rows 4 and 5 come back, which is what record 2 holds, so the invalid record 3 is
        // passed over.
        assertEquals(List.of("4 250.00 350.00 安装费", "5 300.00 100.00 安装费"), closeAndReadRows(null));
    }

    @Test
    void refusalsAndMissingMappingsAreShown() {
        open("budget", null, false);
        BusinessDataServiceHelper.stored("pmas_pro_approval").get(51L).getDynamicObjectCollection("realbudgetentry").clear();
        set("project", "@pmas_project:1");
        set("newstatus", "@bd_projectstatus:1008");
        assertTrue(logged("tip: 立项单LX-051没有预算明细。"));
        // Opening again reloads the example data, so row 0 exists again before its organization is
        // replaced.
        open("budget", null, false);
        DynamicObject row = BusinessDataServiceHelper.stored("pmas_pro_approval").get(51L).getDynamicObjectCollection("realbudgetentry").get(0);
        row.set("realundertakeorg", FormHost.value("@bos_org:30", "org"));
        set("project", "@pmas_project:1");
        set("newstatus", "@bd_projectstatus:1008");
        assertTrue(logged("error: 预算配置中未找到组织映射。"));
    }
}
