/*
 * Tests the parameter form that maps control dimensions to each business model of model 10, and
 * stores its settings as JSON in eb_paramsetting under the form's number. seed resets and loads
 * the common data before each test. open, items and saved are static and package-visible, so the
 * permission-parameter test reuses them. The form has numbered dimension combos, one slot per
 * business model of the model, and each slot stays hidden until its business model is chosen.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class AdjustDimMappingParam088Test {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/adjustdims.json");
    }

    static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("model", 10L);
        return (FormView) FormRuntime.open(parameter);
    }

    /**
     * Returns the combo's option values in display order.
     */
    static List<String> items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Reads the stored JSON text of the parameter row whose number is given, which is the form id.
     */
    static String saved(String number) {
        return QueryServiceHelper.queryOne("eb_paramsetting", "value", new QFilter("number", "=", number).toArray()).getString("value");
    }

    @Test
    void mapsTheControlDimensionsOfTheChosenBusinessModelAndLoadsThemAgain() {
        FormView view = open("eb_adjustdimmappingparam088");
        assertEquals(List.of("20"), items(view, "multibusinessmodel"));
        assertEquals(List.of("Entity", "Channel"), items(view, "multidimension1"));
        // Before any business model is chosen, slot 1 already lists its options but is not shown.
        assertFalse(view.isVisible("multidimension1"));

        // Choosing model 20 shows only slot 1, while slot 2 stays hidden.
        FormRuntime.setValue(view, "multibusinessmodel", "20");
        assertTrue(view.isVisible("multidimension1"));
        assertFalse(view.isVisible("multidimension2"));
        FormRuntime.setValue(view, "multidimension1", "Entity,Channel");
        FormRuntime.invokeOperation(view, "save");
        // The stored JSON keys multidimension by business model id. For model 20, the
        // comma-separated combo value "Entity,Channel" becomes the list ["Entity","Channel"].
        assertEquals("{\"multibusinessmodel\":\"20\",\"multidimension\":{\"20\":[\"Entity\",\"Channel\"]}}", saved("eb_adjustdimmappingparam088"));

        // Reopening rebuilds the combo value from the stored JSON and shows that slot again.
        FormView again = open("eb_adjustdimmappingparam088");
        assertEquals("Entity,Channel", again.getModel().getValue("multidimension1"));
        assertTrue(again.isVisible("multidimension1"));
    }

    @Test
    void everyBusinessModelOfTheModelGetsItsOwnDimensionSlot() {
        // The reset and second seed replace the data loaded by seed with a model that has three
        // business models.
        FormRuntime.reset();
        EntityStore.loadSeedResource("standin/threebizmodels.json");
        FormView view = open("eb_adjustdimmappingparam088");
        assertEquals(List.of("Entity", "Channel"), items(view, "multidimension3"));

        // Choosing 20 and 22 shows slot 3 and keeps slot 2 hidden. So slot 3 belongs to model 22,
        // and slot 2 to a model that was not chosen.
        FormRuntime.setValue(view, "multibusinessmodel", "20,22");
        assertTrue(view.isVisible("multidimension3"));
        assertFalse(view.isVisible("multidimension2"));
    }
}
