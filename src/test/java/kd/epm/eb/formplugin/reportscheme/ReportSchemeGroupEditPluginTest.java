/*
 * Opens the scheme group edit form as a new group, with modelId 10 and parentId 104 passed by the
 * opener, and saves it. The stored group must take its model and parent from those parameters, and
 * the form must return Boolean.TRUE and close. Only number and name are typed in, and the saved
 * row is found again by number G05.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ReportSchemeGroupEditPluginTest {

    @Test
    void newGroupGetsModelAndParentFromTheOpenerAndClosesAfterSave() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("reportscheme/groups.json");
        // The user is set before the form opens, because opening and saving run as that user.
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rptscheme_group");
        parameter.setCustomParam("modelId", 10L);
        parameter.setCustomParam("parentId", 104L);
        FormView view = (FormView) FormRuntime.open(parameter);
        FormRuntime.setValue(view, "number", "G05");
        FormRuntime.setValue(view, "name", "Branches");

        FormRuntime.invokeOperation(view, "save");

        DynamicObject saved = QueryServiceHelper.queryOne("eb_rptscheme_group", "id,model,parent",
                new QFilter("number", "=", "G05").toArray());
        assertEquals(10L, saved.getLong("model"));
        assertEquals(104L, saved.getLong("parent"));
        assertEquals(Boolean.TRUE, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
