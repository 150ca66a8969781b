/*
 * Drives the float-row sort dialog of a fixed template. Sort rules arrive byte-serialized,
 * alongside the list of float dimensions as JSON. Only rules whose dimension is in that list are
 * shown. Edits to the order field change the direction field on the same row. On OK the dialog
 * returns the edited rules in a map keyed by callback, and refuses empty or repeated dimensions.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * The float-row sort dialog of a fixed template, on a model with the dimensions Entity, Account and Product.
 */
class BgFixTemplateFloatRowSetPluginTest {

    @BeforeEach
    void setUp() {
        // Reset and model seed come first, so each test opens the dialog on the same dimensions.
        FormRuntime.reset();
        EntityStore.loadSeedResource("template/model.json");
    }

    /**
     * Rules go in byte-serialized by ObjectSerialUtil, and dimNumbers as a JSON array string;
     * partition index 3 is fixed.
     */
    private static IFormView open(String dimNumbers, List<FixReportSortDiminfoDto> rules) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_fixtemplate_floatset");
        param.setCustomParam("modelid", 10L);
        param.setCustomParam("partitionIndex", 3);
        param.setCustomParam("dimNumbers", dimNumbers);
        param.setCustomParam("sortRules", ObjectSerialUtil.toByteSerialized(rules));
        return FormRuntime.open(param);
    }

    @SuppressWarnings("unchecked")
    @Test
    void showsTheFloatDimensionsRulesAndReturnsTheEditedRules() {
        // Two rules are passed, but Product is not among the float dimensions, so only the Account
        // rule becomes a row.
        IFormView view = open("[\"Entity\",\"Account\"]", Arrays.asList(
                new FixReportSortDiminfoDto("1", "1", 1, "Account", true),
                new FixReportSortDiminfoDto("0", "3", 2, "Product", true)));

        ComboEdit dims = view.getControl("dim_combo");
        // Combo items follow the order of dimNumbers.
        assertEquals(Arrays.asList("Entity", "Account"),
                dims.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList()));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Account", view.getModel().getValue("dim_combo", 0));
        assertEquals("1", view.getModel().getValue("sort_combo", 0));

        // ordering by member sequence drops and greys the direction
        FormRuntime.setValue(view, "order_combo", "2", 0);
        assertNull(view.getModel().getValue("sort_combo", 0));
        assertFalse(((FormView) view).isEnable("sort_combo[0]"));

        // A new row added directly to the model still gets its defaults when its fields are set.
        view.getModel().createNewEntryRow("entryentity");
        FormRuntime.setValue(view, "dim_combo", "Entity", 1);
        FormRuntime.setValue(view, "order_combo", "1", 1);
        // Choosing order 1 on the new row fills the direction with "0".
        assertEquals("0", view.getModel().getValue("sort_combo", 1));

        FormRuntime.click(view, "btn_ok");
        Map<String, Object> result = (Map<String, Object>) ((FormView) view).getReturnData();
        // The callback key and the partition index are echoed, so the caller can route the result
        // to partition 3.
        assertEquals("floatRowSort", result.get("callbackKey"));
        assertEquals(3, result.get("partitionIndex"));
        List<FixReportSortDiminfoDto> rules = (List<FixReportSortDiminfoDto>) result.get("sortRules");
        // Rules come back in row order: the edited Account row first, then the new Entity row.
        assertEquals(Arrays.asList("Account", "Entity"),
                rules.stream().map(FixReportSortDiminfoDto::getDimnumber).collect(Collectors.toList()));
        assertEquals("2", rules.get(0).getOrderBy());
        // The second rule gets index 2, its position in the list counted from 1.
        assertEquals(2, rules.get(1).getIndex());
        assertEquals("0", rules.get(1).getLevelCombo());
        assertTrue(((FormView) view).isClosed());
    }

    @Test
    void refusesRepeatedOrEmptyDimensions() {
        IFormView view = open("[\"Entity\",\"Account\"]", Arrays.asList(
                new FixReportSortDiminfoDto("0", "1", 1, "Entity", true)));
        // The added row has no dimension, so the first OK fails on the empty dimension.
        view.getModel().createNewEntryRow("entryentity");
        FormRuntime.click(view, "btn_ok");
        assertTrue(((FormView) view).getNotifications().get(0).contains("维度不能为空"));

        // Giving row 1 Entity as well repeats row 0's dimension, so the second OK fails and the
        // dialog stays open.
        FormRuntime.setValue(view, "dim_combo", "Entity", 1);
        FormRuntime.click(view, "btn_ok");
        assertTrue(((FormView) view).getNotifications().get(1).contains("维度重复"));
        assertFalse(((FormView) view).isClosed());
    }
}
