package kd.epm.eb.formplugin.bgadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.store.EntityStore;

class OverallAdjustMobBillPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        OlapConnection.resetAll();
        EntityStore.loadSeedResource("control/balance.json");
        EntityStore.loadSeedResource("control/adjustbill.json");
        try (OlapConnection cube = new OlapConnection("M01_DS01")) {
            cube.save(Map.of("Entity", "E01", "Account", "A01", "BudgetPeriod", "FY2024.M01", "DataType", "Budget"), "money", 1000);
            cube.save(Map.of("Entity", "E01", "Account", "A01", "BudgetPeriod", "FY2024.M01", "DataType", "Actual"), "money", 300);
            cube.save(Map.of("Entity", "E01", "Account", "A01", "BudgetPeriod", "FY2024.M01", "DataType", "Occupation"), "money", 200);
            cube.save(Map.of("Entity", "E01", "Account", "A01", "BudgetPeriod", "FY2024.M02", "DataType", "Budget"), "money", 400);
        }
    }

    private static FormView open(long billId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_adjustbill_mob");
        parameter.setCustomParam("pkId", billId);
        return (FormView) FormRuntime.open(parameter);
    }

    private static BigDecimal value(FormView view, String field, int row) {
        return new BigDecimal(String.valueOf(view.getModel().getValue(field, row)));
    }

    @Test
    void rowsGetTheirBudgetTheAdjustedFigureAndBudgetLessActual() {
        FormView view = open(40L);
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
