/*
 * Tests the ERP distribution scheme wizard for scheme 50: choosing templates, moving to the member
 * step, assigning, saving, and leaving with unsaved changes. openScheme resets the runtime and
 * loads erp/scheme.json itself, so each test starts from the seed. schemeDetails reads the stored
 * details of scheme 50 as sorted "entity:bizId" strings, so the storage order does not matter.
 */
package kd.epm.eb.formplugin.erp.scheme.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.epbs.business.erp.service.McDisSchemeDetailService;

class ErpSchemeMainPluginTest {

    private static FormView openScheme() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("erp/scheme.json");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_erpschememain");
        parameter.setCustomParam("schemeId", 50L);
        return (FormView) FormRuntime.open(parameter);
    }

    private static List<String> schemeDetails() {
        return McDisSchemeDetailService.getInstance().queryList(50L).stream().map(d -> d.getEntityNumber() + ":" + d.getBizId())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void theChosenTemplatesAndTheMembersTheyQuoteAreSavedOnAssignAndAnUnsavedChangeIsAskedAboutOnExit() {
        FormView view = openScheme();
        // The seed already holds one template row for the scheme.
        assertEquals(1, view.getModel().getEntryEntity("template").size());

        // An empty template list blocks the next step with a tip.
        FormRuntime.setValue(view, "template", List.of());
        FormRuntime.itemClick(view, "toolbarap", "barnext");
        assertTrue(view.getNotifications().contains("tip: 请选择分发的模板。"), view.getNotifications().toString());
        FormRuntime.setValue(view, "template", List.of(21L, 22L));
        FormRuntime.itemClick(view, "toolbarap", "barnext");
        // The member step lists the members quoted by templates 21 and 22; row 1 is E02.
        assertEquals("E02", view.getModel().getValue("membernumber", 1));
        FormRuntime.itemClick(view, "toolbarap", "barassign");
        // Assign stores both templates and the two members, 12 and 13, that they quote.
        assertEquals(List.of("eb_templateentity:21", "eb_templateentity:22", "epm_entitymembertree:12", "epm_entitymembertree:13"), schemeDetails());

        FormRuntime.itemClick(view, "toolbarap", "barprevious");
        FormRuntime.setValue(view, "template", List.of(21L));
        // Going back and narrowing the templates to 21 leaves unsaved changes, so exit asks for
        // confirmation instead of closing.
        FormRuntime.itemClick(view, "toolbarap", "barexit");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().toString().contains("数据已修改且未保存，是否退出？"), view.getMessages().toString());
    }

    @Test
    void templatesChangedAndSavedFromTheTemplateStepSaveTheMembersOfTheNewTemplates() {
        FormView view = openScheme();
        FormRuntime.setValue(view, "template", List.of(22L));
        // Saving straight from the template step stores template 22 with only member 13, which it
        // quotes, in place of the seeded details.
        FormRuntime.itemClick(view, "toolbarap", "barsave");
        assertEquals(List.of("eb_templateentity:22", "epm_entitymembertree:13"), schemeDetails());
    }
}
