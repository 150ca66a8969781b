/*
 * Opens the task card eb_bgmhometask for user 1 under an eb_bgmdhome page and checks its counts
 * from apphome/tasks.sql: two pending, one submitted, three in all.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class BgmHomeTaskPluginTest {

    @Test
    void countsTheUsersTasksByReportStatus() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("apphome/home.json");
        EntityStore.loadSeedResource("apphome/tasks.sql");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_bgmhometask");
        // The home page is opened first so its page id can serve as the card's parent.
        parameter.setParentPageId(FormRuntime.open("eb_bgmdhome").getPageId());
        FormView view = (FormView) FormRuntime.open(parameter);

        assertEquals("2", ((Label) view.getControl("pendingnum")).getText());
        assertEquals("1", ((Label) view.getControl("submitnum")).getText());
        assertEquals("3", ((Label) view.getControl("allnum")).getText());

        // Clicking a count opens eb_executetask with isFormBegin set to the clicked label's key.
        FormRuntime.click(view, "pendingnum");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("eb_executetask", shown.getFormId());
        assertEquals("pendingnum", shown.getCustomParam("isFormBegin"));
    }
}
