package kd.pmgt.pmsc.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.FormHost;

class ProjectHandoverEditPluginTest extends FormTest {
    @Test
    void projectListLeavesOutProjectsOfOtherHandoverBills() {
        open("handover", 72L, false).f7("project");
        assertTrue(FormHost.LOG.stream().anyMatch(line -> line.startsWith(
                "F7 project: list pmas_project f7style=0 params={\"projectId\":[1],\"isremoveprocessed\":\"true\"} ")));
    }

    @Test
    void usersComeFromTheUsersDepartmentsAndTheProjectsOrg() {
        open("handover", null, false).f7("transferor");
        assertTrue(logged("F7 transferor: list bos_user f7style=3 params={} rows=[@bos_user:101(zhang)]"));
        set("project", "@pmas_project:1");
        form.f7("receiver");
        assertTrue(logged("F7 receiver: list bos_user f7style=3 params={} rows=[@bos_user:101(zhang), @bos_user:102(li)]"));
    }
}
