/*
 * Opens eb_adjustrulehidedim with model 10 and business model 20 over control/adjustdims.json,
 * which lists two custom dimensions with channel first.
 */
package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class AdjustRuleHideDimSettingPluginTest {

    @Test
    void listsTheCustomDimensionsAndReturnsThePickedOnes() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/adjustdims.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_adjustrulehidedim");
        parameter.setCustomParam("modelId", 10L);
        parameter.setCustomParam("bizModelId", 20L);
        FormView view = (FormView) FormRuntime.open(parameter);

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("channel", view.getModel().getValue("dimkey", 0));
        // Selecting row 1 and confirming returns a map from dimension key to name, here product to
        // Product, and closes the form.
        FormRuntime.selectRows(view, "entryentity", 1);
        FormRuntime.click(view, "btnok");

        assertEquals(Map.of("product", "Product"), view.getReturnData());
        assertTrue(view.isClosed());
    }
}
