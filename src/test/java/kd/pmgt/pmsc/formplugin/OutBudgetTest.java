/*
 * Checks the outsourced-budget section filled on financial close: from total control records for
 * project 1, from budget performance for project 2, and its clearing when the status or project
 * changes. It also checks that close is held back while an outsourced budget bill of the project
 * is unaudited.
 */
package kd.pmgt.pmsc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Financial close fills the outsourced budget section. */
class OutBudgetTest extends FormTest {
    private List<String> usedRows() {
        // yearmainamt is read as well, though buildUsedEntry does not set it.
        return model().getEntryEntity("outbudgetusedentry").stream().map(row -> row.getDynamicObject("outprobudgetitem").getString("number")
                + " " + row.getBigDecimal("totalbudgetamt") + " " + row.getBigDecimal("totaluseamt") + " " + row.getBigDecimal("totalmainamt")
                + " " + row.getBigDecimal("yearmainamt")).collect(Collectors.toList());
    }

    private String amounts() {
        return FormHost.describe(List.of("projcetbugamt", "prooutbudgetsumamt", "proyearbudgetamt", "outamount").stream()
                .map(model()::getValue).collect(Collectors.toList()));
    }

    @Test
    void totalControlRecordsFillTheSection() {
        open("outbudget", null, false);
        set("project", "@pmas_project:1");
        set("year", "2026-06-30");
        set("newstatus", "@bd_projectstatus:1008");
        assertEquals("[5000.00, 3000.00, 2000.00, 1200.00]", amounts());
        // Remaining is budget minus used: 1000.00 − 300.00 = 700.00 and 2000.00 − 800.00 =
        // 1200.00. The budgets sum to the 3000.00 header total.
        assertEquals(List.of("B01 1000.00 300.00 700.00 400.00", "B02 2000.00 800.00 1200.00 400.00"), usedRows());
        assertEquals(List.of("B01 300.01", "B02 600.00"), model().getEntryEntity("budgetsplitentry").stream()
                .map(row -> row.getDynamicObject("splitbudgetitem").getString("number") + " " + row.getBigDecimal("splitamount"))
                .collect(Collectors.toList()));
        set("newstatus", null);
        set("budgetcontrolmode", "notcontrol");
        set("newstatus", "@bd_projectstatus:1008");
        // Closing again under notcontrol leaves two used rows, not four, and no split rows.
        assertEquals(2, usedRows().size());
        assertEquals(0, model().getEntryRowCount("budgetsplitentry"));
    }

    @Test
    void withoutTotalControlTheSectionComesFromBudgetPerformance() {
        open("outbudget", null, false);
        set("project", "@pmas_project:2");
        assertEquals("2026-03-15", FormHost.describe(model().getValue("projectapplydate")));
        set("newstatus", "@bd_projectstatus:1008");
        // The header sum 1000.00 is 800.00 + 200.00 from the rows below; outamount stays null on
        // this path.
        assertEquals("[1500.00, 1000.00, 900.00, null]", amounts());
        // Remaining 800.00 − 650.00 = 150.00 and 200.00 − 20.00 = 180.00.
        assertEquals(List.of("B04 800.00 650.00 150.00 0", "B05 200.00 20.00 180.00 0"), usedRows());
        set("newstatus", null);
        // Clearing the status empties both the header amounts and the rows.
        assertEquals("[null, null, null, null]", amounts());
        assertEquals(List.of(), usedRows());
        set("project", "@pmas_project:3");
        set("newstatus", "@bd_projectstatus:1008");
        assertTrue(logged("visible: outbudgetpanel = false"));
    }

    @Test
    void anotherProjectUnderFinancialCloseKeepsNoneOfThePreviousFigures() {
        open("outbudget", null, false);
        // Projects 2 and 3 are made business-closed, so picking either forces status 008 straight
        // away.
        DynamicObject businessClose = (DynamicObject) FormHost.value("@bd_projectstatus:1007", "prostatus");
        businessClose.set("number", "007");
        BusinessDataServiceHelper.stored("pmas_project").get(2L).set("prostatus", businessClose);
        BusinessDataServiceHelper.stored("pmas_project").get(3L).set("prostatus", businessClose);
        set("project", "@pmas_project:2");
        assertEquals(2, usedRows().size());
        set("project", "@pmas_project:3");
        // The forced close for project 3 keeps none of project 2's figures or rows.
        assertEquals("008", number("newstatus"));
        assertEquals("[null, null, null, null]", amounts());
        assertEquals(List.of(), usedRows());
    }

    @Test
    void financialCloseWaitsForTheOutsourcedBudgetBillsAudit() {
        open("outbudget", null, false);
        set("project", "@pmas_project:4");
        set("newstatus", "@bd_projectstatus:1008");
        assertTrue(logged("tip: 当前项目存在未审核的出包预算单“CB-091”，不允许财务关闭。"));
        assertNull(model().getValue("newstatus"));
        // Setting status C, the checked code, lets the second close go through.
        BusinessDataServiceHelper.stored("pmas_outbudget").get(91L).set("billstatus", "C");
        set("newstatus", "@bd_projectstatus:1008");
        assertEquals("008", number("newstatus"));
    }
}
