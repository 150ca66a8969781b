/*
 * Works through the style scheme list of model 10, opened with scheme 301 as the current style.
 * select finds a list row by its primary key and selects it. styleOf reads the style number stored
 * on a template. One test deletes a scheme after confirmation and checks that the templates using
 * it lose it. The other sets a default, then checks the refusals to delete the default or preset
 * scheme and to rename a preset one.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The style scheme list of a model with 默认方案 (preset, default), 蓝色方案 (S02, used by T01) and 绿色方案
 * (S03, used by T02 and the fixed template T03).
 */
class DynamicTemplateStyleListPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/styles.json");
    }

    private static IFormView open() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_templatestylelist");
        param.setCustomParam("model", 10L);
        // Scheme 301 is the preset one, which is why the later delete and rename on it are
        // refused.
        param.setCustomParam("curr_style_id", 301L);
        return FormRuntime.open(param);
    }

    private static void select(IFormView view, long styleId) {
        BillList list = view.getControl("billlistap");
        // Every row of the current list is scanned. An id that is absent selects nothing, and the
        // Long cast unboxes the key for the comparison.
        for (int i = 0; i < list.getCurrentListAllRowCollection().size(); i++) {
            if (styleId == (Long) list.getCurrentListAllRowCollection().get(i).getPrimaryKeyValue()) {
                FormRuntime.selectRows(view, "billlistap", i);
            }
        }
    }

    private static String styleOf(long templateId) {
        return QueryServiceHelper.queryOne("eb_templateentity", "templatestylenumber",
                new QFilter[]{new QFilter("id", "=", templateId)}).getString("templatestylenumber");
    }

    @Test
    void deletesASchemeAfterConfirmationAndResetsItsTemplates() {
        IFormView view = open();
        // Scheme 303 is S03. Its delete waits on the delete_confirm_callback answer, and only then
        // is the scheme removed.
        select(view, 303L);
        FormRuntime.invokeOperation(view, "delete");
        FormRuntime.confirm(view, "delete_confirm_callback", MessageBoxResult.Yes);

        assertFalse(QueryServiceHelper.exists("eb_templatestyle", new QFilter[]{new QFilter("id", "=", 303L)}));
        // Template 402 loses S03 and is left null or empty, while 401 keeps S02 because it used a
        // different scheme.
        assertTrue(styleOf(402L) == null || styleOf(402L).isEmpty());
        assertEquals("S02", styleOf(401L));
        List<String> notes = ((FormView) view).getNotifications();
        assertTrue(notes.get(notes.size() - 1).contains("删除成功"));
    }

    @Test
    void setsADefaultForDynamicTemplatesAndKeepsPresetAndDefaultSchemes() {
        IFormView view = open();
        select(view, 302L);
        FormRuntime.invokeOperation(view, "set_default");
        // The set-default dialog is answered with applyall. The dynamic template 402 then moves to
        // S02, while the fixed template 403 keeps S03.
        FormRuntime.closeChild(view, "set_default_confirm_callback", "applyall");
        assertTrue(QueryServiceHelper.queryOne("eb_templatestyle", "isdefault",
                new QFilter[]{new QFilter("id", "=", 302L)}).getBoolean("isdefault"));
        assertFalse(QueryServiceHelper.queryOne("eb_templatestyle", "isdefault",
                new QFilter[]{new QFilter("id", "=", 301L)}).getBoolean("isdefault"));
        assertEquals("S02", styleOf(402L));
        assertEquals("S03", styleOf(403L));

        // Scheme 302 is now the default, so deleting it is refused with the first notification.
        select(view, 302L);
        FormRuntime.invokeOperation(view, "delete");
        select(view, 301L);
        FormRuntime.invokeOperation(view, "delete");
        // Rename runs on 301, which is still selected, and is refused as a preset. None of the
        // three refusals leaves a delete confirmation open.
        FormRuntime.invokeOperation(view, "rename");
        List<String> notes = ((FormView) view).getNotifications();
        assertTrue(notes.get(0).contains("默认方案不允许删除"));
        assertTrue(notes.get(1).contains("预制方案不允许删除"));
        assertTrue(notes.get(2).contains("预制方案不允许修改名称"));
        assertNull(((FormView) view).getConfirms().get("delete_confirm_callback"));
    }
}
