/*
 * Tests the eb_execdimcolorder form, which lists dimension columns from a JSON order and lets the
 * user move them. open() builds the show parameter from a model id and a list of column keys.
 * rows() reads the entry's dimension names as one space-joined string, so each move can be checked
 * in a single assert. Moves act on the selected row, moves past either end are refused with a
 * message, and btn_ok hands the final order back as a JSON array of keys.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;

class ExecDimColOrderPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("executeanalyse/model.json");
    }

    /**
     * Keys go in as a JSON string list, so passing no keys sends an empty list. A null model is
     * set as is, which the last test relies on.
     */
    private static IFormView open(Object model, String... orders) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_execdimcolorder");
        param.setCustomParam("model", model);
        param.setCustomParam("dimColOrders", SerializationUtils.toJsonString(Arrays.asList(orders)));
        return FormRuntime.open(param);
    }

    /**
     * Reads the dimension name of each entry row in order, separated by single spaces with the
     * trailing space trimmed. An empty entry gives an empty string.
     */
    private static String rows(IFormView view) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            rows.append(view.getModel().getValue("dimension", i)).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    void movesColumnsAndHandsTheOrderBack() {
        IFormView view = open(10L, "Entity", "rowdimprop_21", "Account");
        // The order given maps row by row: Entity shows as 组织, rowdimprop_21 as 地区 and Account as
        // 科目.
        assertEquals("组织 地区 科目", rows(view));
        FormRuntime.selectRows(view, "entryentity", 2);
        FormRuntime.invokeOperation(view, "moveentryup");
        assertEquals("组织 科目 地区", rows(view));
        // settop moves 地区, which now sits at index 2, so the selection stays on row index 2 rather
        // than following 科目 up.
        FormRuntime.invokeOperation(view, "settop");
        assertEquals("地区 组织 科目", rows(view));
        FormRuntime.selectRows(view, "entryentity", 0);
        FormRuntime.invokeOperation(view, "setbottom");
        assertEquals("组织 科目 地区", rows(view));
        FormRuntime.click(view, "btn_ok");
        String shown = FormRuntime.describe(view);
        // The returned keys follow the final rows, so 组织, 科目 and 地区 come back as Entity, Account
        // and rowdimprop_21.
        assertTrue(shown.contains("returned [\"Entity\",\"Account\",\"rowdimprop_21\"]"), shown);
    }

    @Test
    void refusesMovesPastTheEnds() {
        IFormView view = open(10L, "Entity", "Account");
        FormRuntime.selectRows(view, "entryentity", 0);
        // With two rows, moving row 0 up or to the top and moving row 1 down or to the bottom are
        // all refused. Three distinct messages result, and the order is left unchanged.
        FormRuntime.invokeOperation(view, "moveentryup");
        FormRuntime.invokeOperation(view, "settop");
        FormRuntime.selectRows(view, "entryentity", 1);
        FormRuntime.invokeOperation(view, "moveentrydown");
        FormRuntime.invokeOperation(view, "setbottom");
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("当前为第一行或最后一行，无法移动。"), shown);
        assertTrue(shown.contains("当前为第一行，无法移动。"), shown);
        assertTrue(shown.contains("当前为最后一行，无法移动。"), shown);
        assertEquals("组织 科目", rows(view));
    }

    @Test
    void needsAnOrderAndAModel() {
        // Both an empty order and a null model make opening the form throw.
        assertThrows(KDBizException.class, () -> open(10L));
        assertThrows(KDBizException.class, () -> open(null, "Entity"));
    }
}
