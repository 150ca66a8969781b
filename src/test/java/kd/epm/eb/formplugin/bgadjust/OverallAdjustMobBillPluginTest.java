/*
 * Opens the mobile adjust bill eb_adjustbill_mob by pkId over the balance and adjust bill seeds,
 * and checks each row's budget, adjusted final figure and budget balance. With
 * control/controldim.json loaded, the balance comes from budget control instead. Bill 43, already
 * passed, shows its budget as stored.
 */
package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class OverallAdjustMobBillPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/balance.json");
        EntityStore.loadSeedResource("control/adjustbill.json");
    }

    private static FormView open(long billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_adjustbill_mob");
        parameter.setCustomParam("pkId", billId);
        return (FormView) FormRuntime.open(parameter);
    }

    private static BigDecimal value(FormView view, String field, int row) {
        // String.valueOf lets any numeric field type become a BigDecimal, and the callers compare
        // with compareTo so scale is ignored, making 1000 and 1000.00 equal.
        return new BigDecimal(String.valueOf(view.getModel().getValue(field, row)));
    }

    @Test
    void rowsGetTheirBudgetTheAdjustedFigureAndBudgetLessActual() {
        FormView view = open(40L);
        // Row 0 has budget 1000 adjusted to 1100 with balance 700; row 1 is adjusted to 350 with
        // balance 400.
        assertEquals(0, new BigDecimal("1000").compareTo(value(view, "budgetdata", 0)));
        assertEquals(0, new BigDecimal("1100").compareTo(value(view, "finaldata", 0)));
        assertEquals(0, new BigDecimal("700").compareTo(value(view, "budgetbalance", 0)));
        assertEquals(0, new BigDecimal("350").compareTo(value(view, "finaldata", 1)));
        assertEquals(0, new BigDecimal("400").compareTo(value(view, "budgetbalance", 1)));
    }

    @Test
    void withControlDimensionsTheBalanceComesFromBudgetControlAndPassedBillsStayAsStored() {
        EntityStore.loadSeedResource("control/controldim.json");
        FormView view = open(40L);
        assertEquals(0, new BigDecimal("500").compareTo(value(view, "budgetbalance", 0)));

        FormView passed = open(43L);
        assertEquals(0, new BigDecimal("900").compareTo(value(passed, "budgetdata", 0)));
    }
}
