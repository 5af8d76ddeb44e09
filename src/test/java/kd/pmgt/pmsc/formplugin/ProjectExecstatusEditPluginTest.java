/*
 * Tests the project status bill. Picking a project loads its status and stages, refuses projects
 * that have an unaudited status bill or are already financially closed, and forces financial close
 * for business-closed ones. The tests also check how financial close is written onto the
 * implementation stage row, the rule for business close, the status choices offered by F7, the
 * refresh and save on opening a temp-saved bill, and the change flags after close.
 */
package kd.pmgt.pmsc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ProjectExecstatusEditPluginTest extends FormTest {
    private List<String> stages() {
        return model().getEntryEntity("entryentity").stream()
                .map(row -> row.getDynamicObject("projectstage").getString("number")).collect(Collectors.toList());
    }

    @Test
    void pickingAProjectLoadsItsStatusAndStagesBySerial() {
        open("status", null, false);
        set("project", "@pmas_project:1");
        assertEquals("003", number("prestatus"));
        assertEquals(List.of("001", "002", "003"), stages());
        // compareTo ignores scale, so 40 and 40.00 count as equal here, which equals would not.
        assertEquals(0, new BigDecimal("40").compareTo(model().getEntryRowEntity("entryentity", 2).getBigDecimal("previouspercent")));
    }

    @Test
    void aProjectWithAnUnauditedStatusBillIsRefused() {
        open("status", null, false);
        set("project", "@pmas_project:3");
        assertTrue(logged("tip: 当前项目存在未审核的项目状态变更单“ZT-006”。"));
        // The refusal clears the project, and no stage rows are loaded.
        assertNull(model().getValue("project"));
        assertEquals(List.of(), stages());
    }

    @Test
    void aBusinessClosedProjectForcesFinancialClose() {
        open("status", null, false);
        set("project", "@pmas_project:5");
        assertEquals("008", number("newstatus"));
        // The forced status is also locked.
        assertTrue(logged("enabled: newstatus = false"));
    }

    @Test
    void financialCloseGoesOntoTheImplementationStageAndIsUndone() {
        open("status", null, false);
        set("project", "@pmas_project:1");
        set("newstatus", "@bd_projectstatus:1008");
        // Index 2 is stage 003, the implementation stage.
        DynamicObject stage = model().getEntryRowEntity("entryentity", 2);
        assertEquals("008", stage.getDynamicObject("stagenewstatus").getString("number"));
        assertTrue(logged("enabled: stagenewstatus[2] = false"));
        set("newstatus", "@bd_projectstatus:1005");
        // The same row object shows the cleared status, so the change is made on it in place, and
        // the row is unlocked again.
        assertNull(stage.getDynamicObject("stagenewstatus"));
        assertTrue(logged("enabled: stagenewstatus[2] = true"));
    }

    @Test
    void aMissingImplementationStageRowIsAddedFromTheProjectsStages() {
        open("status", null, false);
        set("project", "@pmas_project:1");
        // The row is removed straight from the collection, outside the form's own row operations.
        model().getEntryEntity("entryentity").remove(2);
        set("newstatus", "@bd_projectstatus:1008");
        // The missing stage row comes back at the same index, filled from the project's stages.
        DynamicObject added = model().getEntryRowEntity("entryentity", 2);
        assertEquals("003", added.getDynamicObject("projectstage").getString("number"));
        assertEquals("003", added.getDynamicObject("stageprestatus").getString("number"));
        assertEquals("008", added.getDynamicObject("stagenewstatus").getString("number"));
    }

    @Test
    void businessCloseNeedsAFinancialClosePreviousStatus() {
        open("status", null, false);
        set("project", "@pmas_project:1");
        set("newstatus", "@bd_projectstatus:1007");
        assertTrue(logged("tip: 必须在财务关闭的前提下，才允许业务关闭。"));
        assertNull(model().getValue("newstatus"));
        set("project", "@pmas_project:4");
        set("newstatus", "@bd_projectstatus:1007");
        // Project 4 is let through, so its previous status meets the rule.
        assertEquals("007", number("newstatus"));
    }

    @Test
    void newStatusListFollowsTheDirectionOfThePreviousStatus() {
        open("status", null, false).f7("newstatus");
        assertTrue(logged("tip: 请先选择项目。"));
        // Without a project, the selection is cancelled after the tip.
        assertTrue(logged("F7 newstatus: cancelled"));
        set("project", "@pmas_project:1");
        form.f7("newstatus");
        assertTrue(logged("F7 newstatus: list bd_projectstatus f7style=0 params={} rows=[@bd_projectstatus:1003(003), "
                + "@bd_projectstatus:1005(005), @bd_projectstatus:1007(007), @bd_projectstatus:1008(008)]"));
        set("project", "@pmas_project:2");
        form.f7("newstatus");
        // Project 2 is offered only 003 and 005, while project 1 also gets 007 and 008.
        assertTrue(logged("F7 newstatus: list bd_projectstatus f7style=0 params={} rows=[@bd_projectstatus:1003(003), @bd_projectstatus:1005(005)]"));
    }

    @Test
    void openingATempSavedBillRefreshesStagePercentsAndSaves() {
        open("saved", 8L, false);
        assertNotNull(model().getValue("year"));
        assertEquals("008", number("newstatus"));
        assertTrue(logged("saved: pmsc_projectexecstatus 8"));
        DynamicObject stored = BusinessDataServiceHelper.stored("pmsc_projectexecstatus").get(8L);
        // The second stage row of the saved copy holds the refreshed percent 60.
        assertEquals(0, new BigDecimal("60").compareTo(stored.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("previouspercent")));
        open("saved", 9L, false);
        assertNull(model().getValue("year"));
        // Bill 9 is opened without a year and is not saved.
        assertFalse(logged("saved: pmsc_projectexecstatus 9"));
        open("saved", 10L, false);
        assertTrue(logged("tip: 当前项目已财务关闭，无法再更改其他状态。"));
        assertNull(model().getValue("project"));
    }

    @Test
    void closingResetsTheChangeFlagsOfFilledFields() {
        open("outbudget", null, false);
        set("project", "@pmas_project:2");
        DynamicObject bill = model().getDataEntity();
        // The change-flag check takes the ordinal of currency_id in the bill's type.
        int currency = bill.getDynamicObjectType().getProperty("currency_id").getOrdinal();
        assertTrue(bill.getDataEntityState().isBizChanged(currency));
        form.close();
        // currency_id is missing from the bizChanged list after close, though its flag was set
        // just before.
        assertTrue(logged("closed: skipNoField=true dataChanged=true bizChanged=[year, multicurrency, project_id, prestatus_id]"));
    }
}
