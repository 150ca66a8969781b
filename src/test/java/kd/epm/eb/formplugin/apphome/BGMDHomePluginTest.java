/*
 * Opens the home form eb_bgmdhome for different users over apphome/home.json. It checks which
 * model each user starts with, that a changed model is remembered per user, and that functions
 * stay blocked without a permitted model.
 */
package kd.epm.eb.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class BGMDHomePluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("apphome/home.json");
    }

    private static FormView open(long userId) {
        // The current user is set first so the open runs as that user.
        RequestContext.get().setCurrUserId(userId);
        return (FormView) FormRuntime.open("eb_bgmdhome");
    }

    @Test
    void remembersTheUsersModelAndShowsItsOverview() {
        FormView view = open(1L);
        assertEquals(11L, ((DynamicObject) view.getModel().getValue("model")).getLong("id"));
        assertEquals("Budget model two", ((Label) view.getControl("model_name")).getText());
        assertEquals("2", ((Label) view.getControl("dsum")).getText());
        // The page cache keeps the model id as a string.
        assertEquals("11", view.getPageCache().get("KEY_MODEL_ID"));

        FormRuntime.setValue(view, "model", QueryServiceHelper.queryOne("epm_model", "id,name", new QFilter("id", "=", 10L).toArray()));
        // The choice is stored in eb_userselect under modifier 1 and application "7", and the page
        // cache follows the new model.
        DynamicObject select = QueryServiceHelper.queryOne("eb_userselect", "model",
                new QFilter[]{new QFilter("modifier", "=", 1L), new QFilter("application", "=", "7")});
        assertEquals(10L, select.getLong("model"));
        assertEquals("10", view.getPageCache().get("KEY_MODEL_ID"));
        FormRuntime.click(view, "template");
        // Clicking template then opens the eb_templateentity list.
        assertEquals("eb_templateentity", ((kd.bos.list.ListShowParameter) view.getShownForms().get(0)).getBillFormId());
    }

    @Test
    void rememberedModelNoLongerPermittedIsReplaced() {
        // This seed gives user 3 a remembered model the user may no longer use; model 10 takes its
        // place in both the field and the KEY_MODEL_ID parameter.
        EntityStore.loadSeedResource("apphome/unpermitted-select.json");
        FormView view = open(3L);
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("model")).getLong("id"));
        assertEquals(10L, (Long) view.getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Test
    void withoutPermittedModelPromptsAndBlocksFunctions() {
        // User 2 has no permitted model: a tip asks for one, ldsum is hidden, and clicking
        // template only gives another tip without showing any form.
        FormView view = open(2L);
        assertTrue(view.getNotifications().contains("tip: 请新建体系。"));
        assertFalse(view.isVisible("ldsum"));
        assertNull(view.getModel().getValue("model"));
        FormRuntime.click(view, "template");
        assertTrue(view.getNotifications().contains("tip: 请选择体系"));
        assertTrue(view.getShownForms().isEmpty());
    }
}
