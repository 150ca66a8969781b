/*
 * Drives the rule management platform form for model 10 and business model 20. Each test reseeds
 * the store from the platform resource, opens the form and sets both selectors. It then clicks
 * toolbar buttons and checks the text fields they fill and the records they create or delete. The
 * execution order computed by one button is the order the create-case button stores, so the first
 * test checks both in turn.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class BizRuleManagePlatformPluginTest {

    private FormView view;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizRuleGroup2/platform.json");
        view = (FormView) FormRuntime.open("eb_bizrulemanageplatform");
        // Both selectors hold values before any button is clicked; every result below is scoped to
        // model 10.
        FormRuntime.setValue(view, "model", 10L);
        FormRuntime.setValue(view, "bussmodel", 20L);
    }

    @Test
    void ordersThePublishedRulesByDependencyAndMakesAnExecutionCase() {
        FormRuntime.itemClick(view, "ruleexecseqtoolbarap", "get_rule_exec_seq");
        // Published rules come out one number per line, with dependencies first, so the lock rule
        // L01 sits between R02 and R01. The first name row belongs to R02.
        assertEquals("R02\nL01\nR01\nR03", view.getModel().getValue("rule_exec_seq_json"));
        assertEquals("Cost base", view.getModel().getValue("rulename", 0));

        FormRuntime.itemClick(view, "ruleexecseqtoolbarap", "createrulecase");
        DynamicObject ruleCase = BusinessDataServiceHelper.loadSingle("eb_ruleexeccase", "number,bizmodel,entryentity.bizrule",
                new QFilter("model", "=", 10L).toArray());
        assertEquals("RC1", ruleCase.getString("number"));
        // Entry rows keep the sequence order, which shows the mapping R02→102, L01→104, R01→101,
        // R03→103.
        assertEquals(List.of(102L, 104L, 101L, 103L), ruleCase.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("bizrule")).collect(Collectors.toList()));

        // once RC1 is deleted, the next case takes a number that RC2 doesn't hold
        FormRuntime.itemClick(view, "ruleexecseqtoolbarap", "createrulecase");
        DeleteServiceHelper.delete("eb_ruleexeccase", new QFilter("number", "=", "RC1").toArray());
        FormRuntime.itemClick(view, "ruleexecseqtoolbarap", "createrulecase");
        // Sorted by number, the cases left are RC2 and RC3, so the freed number RC1 is not handed
        // out again.
        assertEquals(List.of("RC2", "RC3"), QueryServiceHelper.query("eb_ruleexeccase", "number", new QFilter("model", "=", 10L).toArray(), "number")
                .stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void findsRulesWithNumbersOnTheRightAndDropsTheLockRules() {
        FormRuntime.itemClick(view, "ruleexecseqtoolbarap", "rightrealcheck");
        // Only R01 is found, and each number is followed by a newline.
        assertEquals("R01\n", view.getModel().getValue("rightrealcheck_json"));

        FormRuntime.itemClick(view, "ruleexecseqtoolbarap", "dellockrule");
        // Dropping lock rules removes L01 (id 104) but keeps R03 (id 103).
        assertFalse(QueryServiceHelper.exists("eb_bizruleset", new QFilter("id", "=", 104L).toArray()));
        assertTrue(QueryServiceHelper.exists("eb_bizruleset", new QFilter("id", "=", 103L).toArray()));
    }
}
