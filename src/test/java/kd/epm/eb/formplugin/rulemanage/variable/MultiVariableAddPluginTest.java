/*
 * Drives the batch-add dialog for year offset variables through the form runtime and checks what
 * reaches the eb_periodvariable store. Each test starts from the seeded model and two existing
 * variables. It opens a parent page and then the dialog as its child, enters an offset list and
 * presses OK. It then reads back every variable number of model 10 to see what was saved, or that
 * nothing was.
 */
package kd.epm.eb.formplugin.rulemanage.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Batch add of year offset variables, opened from a page of model 10 for its budget period dimension (13).
 */
class MultiVariableAddPluginTest {

    /**
     * Page that the dialog is opened under; the save notification is expected here rather than on
     * the dialog.
     */
    private IFormView parent;

    @BeforeEach
    void setUp() {
        // Clears forms and stores from the previous test, so each run sees only the two seeded
        // variables.
        FormRuntime.reset();
        EntityStore.loadSeedResource("rulemanage/model.json");
        EntityStore.loadSeedResource("rulemanage/variables.json");
        // The parent is opened with the same parameters so that its page id exists before any
        // dialog is attached to it.
        parent = FormRuntime.open(parameter());
    }

    /**
     * Builds a fresh parameter object on each call, because the dialog's copy gets a parent page
     * id that the parent's copy must not carry.
     */
    private static FormShowParameter parameter() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_multivariableadd");
        param.setCustomParam("model", 10L);
        param.setCustomParam("dimension", 13L);
        param.setCustomParam("grouptype", "2");
        return param;
    }

    /**
     * Each call opens a new dialog under the same parent, so a loop can try several inputs on
     * fresh state.
     */
    private IFormView open() {
        FormShowParameter param = parameter();
        param.setParentPageId(parent.getPageId());
        return FormRuntime.open(param);
    }

    /**
     * Returns the numbers sorted, so the list can be compared with a fixed expected list
     * regardless of store order.
     */
    private static List<String> numbers() {
        return QueryServiceHelper.query("eb_periodvariable", "number", new QFilter("model", "=", 10L).toArray())
                .stream().map(row -> row.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void savesEachOffsetWithItsQuartersAndMonths() {
        IFormView view = open();
        // Two offsets in one entry: 3 gives @NextY03 and -12 gives @LastY12.
        FormRuntime.setValue(view, "offsetrange", "3,-12");
        FormRuntime.click(view, "btnok");

        assertTrue(((FormView) view).isClosed());
        // The dialog is closed at this point, so the success message is looked for among the
        // parent's notifications.
        assertTrue(((FormView) parent).getNotifications().stream().anyMatch(text -> text.contains("保存成功")));
        List<String> numbers = numbers();
        assertTrue(numbers.containsAll(List.of("@NextY03", "@LastY12", "@NextY03.Q1", "@NextY03.Q4", "@NextY03.M01", "@LastY12.M12")));
        // two kept, two years with 4 quarters and 12 months each
        assertEquals(2 + 2 * 17, numbers.size());
        // Each saved year holds 1 year + 4 quarters + 12 months = 17 rows, which makes 2 seeded +
        // 34 new = 36.
        DynamicObject year = QueryServiceHelper.queryOne("eb_periodvariable", "id,name,offset",
                new QFilter("number", "=", "@NextY03").toArray());
        assertEquals("向后偏移3年", year.getString("name"));
        assertEquals(3, year.getInt("offset"));
        DynamicObject quarter = QueryServiceHelper.queryOne("eb_periodvariable", "parentid,periodtype",
                new QFilter("number", "=", "@NextY03.Q2").toArray());
        // A quarter points to its year through parentid and carries periodtype 1.
        assertEquals(year.getLong("id"), quarter.getLong("parentid"));
        assertEquals(1, quarter.getInt("periodtype"));
    }

    @Test
    void refusesTheWholeBatchWhenAnOffsetIsInvalid() {
        // Each pair is an input and a fragment of the message it must raise; "4,2" collides with
        // the seeded @NextY02.
        String[][] cases = {
                {"4,2", "已存在"},
                {"4,1", "已存在"},
                {"4,a", "不能录入"},
                {"4,101", "-100至100"},
                {"", "不能为空"}};
        for (String[] c : cases) {
            IFormView view = open();
            FormRuntime.setValue(view, "offsetrange", c[0]);
            FormRuntime.click(view, "btnok");
            // A refused batch leaves the dialog open so the input can be corrected.
            assertFalse(((FormView) view).isClosed(), c[0]);
            assertTrue(((FormView) view).getNotifications().stream().anyMatch(text -> text.contains(c[1])), c[0]);
            // The valid offset 4 in the same input is not saved either, so the store still holds
            // only the two seeded numbers.
            assertEquals(List.of("@BaseY", "@NextY02"), numbers(), c[0]);
        }
    }
}
