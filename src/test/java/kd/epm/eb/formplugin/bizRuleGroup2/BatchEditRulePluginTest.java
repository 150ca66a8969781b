/*
 * Opens the rule group list eb_bizrulegrouplist2 as user 1 over bizRuleGroup2/batchedit.json and
 * batch edits the use scope of selected rules through the child form eb_batcheditrule. A chosen
 * Entity member joins a rule's existing range only after the close_check_rule confirmation returns
 * ok. A rule from a batch rule scheme stops the edit.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BatchEditRulePluginTest {

    /**
     * Rebuilt before each test, so selections never carry over.
     */
    private FormView list;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizRuleGroup2/batchedit.json");
        RequestContext.get().setCurrUserId(1L);
        list = (FormView) FormRuntime.open("eb_bizrulegrouplist2");
    }

    private FormView batchEdit(int... rows) {
        // Rows are selected before batch_edit is clicked, and the field and dimension are set
        // before any member is picked.
        FormRuntime.selectRows(list, "billlistap", rows);
        FormRuntime.itemClick(list, "toolbarap", "batch_edit");
        FormView batch = (FormView) FormRuntime.child(list, "eb_batcheditrule");
        FormRuntime.setValue(batch, "batch_edit_field", "use_scope");
        FormRuntime.setValue(batch, "dim", "Entity");
        return batch;
    }

    @Test
    void addsTheChosenEntityMemberToTheRuleRangeAfterTheResultIsConfirmed() {
        FormView batch = batchEdit(0);
        FormRuntime.click(batch, "dimmem");
        ListSelectedRow west = new ListSelectedRow(712L);
        // The picked row's data map carries number, name, scope and memberid, all as strings.
        west.setDataMap(Map.of("number", "E2", "name", "West", "scope", "10", "memberid", "712"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(west);
        // The member picker returns a map of dimension number to its selected rows.
        FormRuntime.closeChild(batch, "dimmem", Map.of("Entity", rows));
        FormRuntime.click(batch, "btnok");
        FormRuntime.closeChild(batch, "close_check_rule", "ok");

        DynamicObject rule = BusinessDataServiceHelper.loadSingle(111L, "eb_bizruleset");
        String useScope = rule.getString("usescope");
        // E1 was already in rule 111's range, E2 is added beside it, and the modifier becomes user
        // 1.
        assertTrue(useScope.contains("\"number\":\"E1\"") && useScope.contains("\"number\":\"E2\""), useScope);
        assertEquals(1L, rule.getLong("modifier"));
        assertTrue(batch.isClosed());
        assertTrue(list.getNotifications().toString().contains("批量设置适用范围完成。"), list.getNotifications().toString());
    }

    @Test
    void refusesWhenARuleComesFromABatchRuleScheme() {
        FormView batch = batchEdit(0, 1);
        // Row 1 is R12, made by a batch rule scheme, so confirming ends in an error that names it.
        FormRuntime.click(batch, "btnok");
        assertTrue(batch.getNotifications().contains("error: R12为批量规则方案生成的规则，请到批量规则方案中处理。"), batch.getNotifications().toString());
    }
}
