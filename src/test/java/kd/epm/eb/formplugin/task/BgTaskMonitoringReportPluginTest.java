package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class BgTaskMonitoringReportPluginTest {

    @Test
    void theMonitoringReportStaysClosedWithoutALicence() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("task/tasks.json");
        RequestContext.get().setCurrUserId(1L);

        FormView view = (FormView) FormRuntime.open("eb_bgtaskmonitoringreport");

        assertTrue(view.isClosed());
        assertEquals("tip: No licence for bgm/eb_bgtaskmonitoringreport.", view.getNotifications().get(0));
    }
}
