/*
 * Tests the rule variable form reached from the list's variable button, where it opens as child
 * form eb_rule_varible. Its entry rows assign a dimension, a variable and member values. Saving a
 * value that makes two rules' scopes overlap throws. A value that overlaps nothing saves, notifies
 * the parent list and writes a member quote. A second test reopens a stored assignment from an
 * extra seed and checks the rendered state through FormRuntime.describe.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class BizRuleVariablePluginTest {

    @Test
    void variableValueOverlappingAnotherRuleIsRefusedAndAFreeOneIsSavedWithItsQuote() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizRuleGroup2/rules.json");
        RequestContext.get().setCurrUserId(1L);
        FormView list = (FormView) FormRuntime.open("eb_bizrulegrouplist2");
        FormRuntime.itemClick(list, "toolbarap", "variable_set");
        FormView variables = (FormView) FormRuntime.child(list, "eb_rule_varible");

        // Row 0 is created first, so every later setValue targets index 0.
        variables.getModel().createNewEntryRow("entryentity");
        variables.getModel().setValue("dimension", 70L, 0);
        variables.getModel().setValue("variablenumber", 80L, 0);
        FormRuntime.setValue(variables, "variable", "A1", 0);
        // With member A1 (id 1), rules R01 and R04 overlap, and save throws KDBizException naming
        // the pair.
        variables.getModel().setValue("variablejson", "[{\"id\":1,\"number\":\"A1\",\"name\":\"A1\"}]", 0);
        KDBizException overlap = assertThrows(KDBizException.class, () -> FormRuntime.invokeOperation(variables, "save"));
        assertEquals("规则范围存在重叠：R01/R04", overlap.getMessage());

        // Member A9 (id 9) overlaps nothing, so the same row now saves.
        variables.getModel().setValue("variablejson", "[{\"id\":9,\"number\":\"A9\",\"name\":\"A9\"}]", 0);
        FormRuntime.invokeOperation(variables, "save");
        // The success notification lands on the parent list, not on the variable form.
        assertTrue(list.getNotifications().contains("success: 保存成功"), list.getNotifications().toString());
        DynamicObject quote = QueryServiceHelper.queryOne("eb_memberquote", "membertype,memberid,resourcetype",
                new QFilter("model", "=", 10L).toArray());
        // The quote records variable 80, taken from variablenumber, as a VARIABLE member with
        // resource type "3".
        assertEquals("VARIABLE", quote.getString("membertype"));
        assertEquals(80L, quote.getLong("memberid"));
        assertEquals("3", quote.getString("resourcetype"));
    }

    @Test
    void aStoredAssignmentReopensWithItsDimensionsAndItsMemberButtonOpensTheMemberPicker() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizRuleGroup2/rules.json");
        // Adds a stored variable assignment on top of the rules seed.
        EntityStore.loadSeedResource("standin/rulevariable.json");
        RequestContext.get().setCurrUserId(1L);
        FormView list = (FormView) FormRuntime.open("eb_bizrulegrouplist2");
        FormRuntime.itemClick(list, "toolbarap", "variable_set");
        FormView variables = (FormView) FormRuntime.child(list, "eb_rule_varible");
        FormRuntime.selectRows(variables, "entryentity", 0);
        // Clicking the variable field on the selected row opens the member picker.
        FormRuntime.click(variables, "variable");

        String shown = FormRuntime.describe(variables);
        // The dimension renders as id and number, "#70 Account", and the picker epm_memberf7 opens
        // scoped to that dimension.
        assertTrue(shown.contains("value entryentity[0].dimension = #70 Account"), shown);
        assertTrue(shown.contains("form shown epm_memberf7") && shown.contains("dimension=Account"), shown);
    }
}
