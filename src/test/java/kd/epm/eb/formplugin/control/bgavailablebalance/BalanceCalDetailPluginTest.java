/*
 * Opens the balance-calculation detail form with a serialized balance map as its only input, then
 * checks the rendered grid and description metadata. The map gives budget 1000, actual 300,
 * occupation 200 and balance 500, plus dimension members, model id 10 and an empty
 * defined-dimension string. Members come back from the seed as name(number) and the period as a
 * readable month, and amounts are shown with two decimals and thousands separators.
 */
package kd.epm.eb.formplugin.control.bgavailablebalance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class BalanceCalDetailPluginTest {

    @Test
    void drawsTheMonthBalanceFromBudgetOccupationAndActual() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/balance.json");
        // The map is serialized to Base64 and passed under the key budgetBalance, which is where
        // the form reads it. The members map is copied into a LinkedHashMap rather than passed as
        // the immutable map from Map.of.
        Map<String, Object> balance = new LinkedHashMap<>();
        balance.put("budget", new BigDecimal("1000"));
        balance.put("actual", new BigDecimal("300"));
        balance.put("occupation", new BigDecimal("200"));
        balance.put("balance", new BigDecimal("500"));
        balance.put("members", new LinkedHashMap<>(Map.of("Entity", "E01", "Account", "A01", "BudgetPeriod", "FY2024.M02")));
        balance.put("modelId", 10L);
        balance.put("definedDimMem", "");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_balancecaldetail");
        parameter.setCustomParam("budgetBalance", SerializationUtils.serializeToBase64(balance));
        FormView view = (FormView) FormRuntime.open(parameter);

        String grid = String.valueOf(view.getControlMetadata().get("gridflex"));
        assertTrue(grid.contains("Head office(E01)") && grid.contains("Travel(A01)") && grid.contains("2024 February"), grid);
        assertTrue(grid.contains("1,000.00") && grid.contains("200.00") && grid.contains("300.00"), grid);
        String description = String.valueOf(view.getControlMetadata().get("disciptionflex"));
        assertTrue(description.contains("可用预算余额：500.00。"), description);
        assertTrue(grid.contains("按月控制"), grid);
        // Traced through, the formula reads 1,000.00 * 1 - (200.00 + 300.00) = 500.00, which
        // equals the balance passed in. The grid also names the monthly control that goes with the
        // factor 1.
        assertTrue(description.contains("1,000.00 * 1 - (200.00 + 300.00) = 500.00"), description);
    }
}
