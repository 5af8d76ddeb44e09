package kd.pmgt.pmsc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.FormHost;

class ProjectExecstatusListPluginTest extends FormTest {
    @Test
    void projectNameOpensTheApprovalReadOnlyInANewTab() {
        open("list", null, true).click("project_name", 5L);
        assertEquals(List.of("form shown: pmas_pro_approval pk=51 MainNewTabPage VIEW"), FormHost.LOG);
    }

    @Test
    void otherColumnsKeepTheDefaultAndNoApprovalOpensNothing() {
        open("list", null, true).click("billno", 5L);
        assertTrue(logged("form shown: pmsc_projectexecstatus pk=5 MainNewTabPage EDIT"));
        FormHost.LOG.clear();
        form.click("project_name", 6L);
        assertEquals(List.of(), FormHost.LOG);
    }
}
