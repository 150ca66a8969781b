/*
 * Checks one style button of the template designer, which is opened on the designer.json seed.
 * Clicking row_hori_left switches the alignment toggles in the form model. Because the panel then
 * differs from the stored scheme, a later save is held back and a tip asks for the style to be
 * updated.
 */
package kd.epm.eb.formplugin.template.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2Test;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;

/** The style buttons of the template designer on template T01 of model M01, drawn with the model's preset style scheme. */
class TemplateInteractActionTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/designer.json");
    }

    @Test
    void alignsTheRowHeadersLeftAndKeepsTheSaveBackUntilTheStyleIsUpdated() throws IOException {
        IFormView view = DynamicTemplateProcess2Test.open();
        // The preset scheme starts with the row headers centred.
        assertEquals(true, view.getModel().getValue("row_hori_mid_btn"));

        FormRuntime.click(view, "row_hori_left");

        // Horizontal alignment is one choice: left on, centre off; the columns keep theirs.
        assertEquals(true, view.getModel().getValue("row_hori_left_btn"));
        assertEquals(false, view.getModel().getValue("row_hori_mid_btn"));
        assertEquals(true, view.getModel().getValue("col_hori_mid_btn"));
        // The panel now differs from the stored scheme, so saving the template is held back.
        FormRuntime.itemClick(view, "toolbarap", "btn_save");
        // doSaveFlag stays absent from the page cache, so no save was started, and the tip appears
        // in the described view.
        assertEquals(null, view.getPageCache().get("doSaveFlag"));
        String shown = FormRuntime.describe(view);
        assertEquals(true, shown.contains("样式已改变，请更新样式，否则样式将会丢失。"), shown);
    }
}
