/*
 * Runs RuleCaseExecTask for case 80 as a scheduled task and checks three results: the task
 * description, the first detail log row and the cube cells of M01_DS01. The description starts
 * with "2 " in the passing runs and "3 " where the case fails. Helpers let a test change the
 * rule's formula, add a parameter or grow the dimensions before the run. Each test reloads the
 * model and case seeds, so those edits stay within that test.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.ruleexec.task.RuleCaseExecTask;

class RuleCaseExecTaskTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("datatrace/model.json");
        EntityStore.loadSeedResource("ruleexec/case.json");
    }

    /** Entity/account → amount of the cube's cells. */
    private static Map<String, Double> cells() {
        // A TreeMap keeps the keys sorted, and the empty filter selects every cell.
        Map<String, Double> cells = new TreeMap<>();
        for (OlapConnection.Cell cell : new OlapConnection("M01_DS01").select(Map.of())) {
            // The measure is read through Number, so any numeric type comes back as a double.
            cells.put(cell.getMember("Entity") + "/" + cell.getMember("Account"), ((Number) cell.getMeasure("money")).doubleValue());
        }
        return cells;
    }

    private static TaskInfo run(Map<String, Object> params) {
        // Runs the task by class name under the "rulecase" key and returns its TaskInfo.
        return AbstractTask.run(RuleCaseExecTask.class.getName(), "rulecase", params);
    }

    private static DynamicObject detailLog() {
        // Takes the first detail log row, with no filter.
        return QueryServiceHelper.queryOne("eb_rulecaselogdetaill", "bizrule,status,detaillog", null);
    }

    private static void setFormula(String formula) {
        // Rule 70's saved formula is what the next run computes.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(70L, "eb_bizruleset");
        rule.set("formula", formula);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    @Test
    void runsTheCaseRuleOnTheSelectedRangeAndLogsIt() {
        TaskInfo info = run(Map.of("caseId", 80L, "rangeId", 85L));

        assertTrue(info.getDesc().startsWith("2 "), info.getDesc());
        // 华东公司的服务收入已是 30；西北公司没有产品收入，不写服务收入
        assertEquals(Map.of("E0101/A0101", 100.0, "E0101/A0102", 30.0, "E0102/A0101", 50.0, "E0102/A0102", 15.0), cells());
        // The detail log names rule R001 with status 2.
        assertEquals("R001", detailLog().getString("bizrule"));
        assertEquals("2", detailLog().getString("status"));
    }

    @Test
    void computesTheRightSideLeftToRightWithinParentheses() {
        // (100 − 20) / 4 * 2 = 40 for E0101 and (50 − 20) / 4 * 2 = 15 for E0102; computing 4 * 2
        // first would give 10 and 3.75 instead.
        setFormula("[Account.A0102,Metric.Money] = ([Account.A0101] - 20) / 4 * 2");
        run(Map.of("caseId", 80L, "rangeId", 85L));
        assertEquals(Map.of("E0101/A0101", 100.0, "E0101/A0102", 40.0, "E0102/A0101", 50.0, "E0102/A0102", 15.0), cells());
    }

    @Test
    void skipsTheRuleWithoutARangeAndClearsTheRangeOnANullRightSide() {
        // Without a range the rule is skipped and logged as having no range members, and the seed
        // cells stay as they were, with E0102/A0102 still absent.
        TaskInfo info = run(Map.of("caseId", 80L));
        assertTrue(info.getDesc().startsWith("2 "), info.getDesc());
        assertTrue(detailLog().getString("detaillog").contains("适用范围无成员"), detailLog().getString("detaillog"));
        assertEquals(Map.of("E0101/A0101", 100.0, "E0101/A0102", 30.0, "E0102/A0101", 50.0), cells());

        // A null right side clears the target cells in range, so both A0101 cells go and only
        // E0101/A0102 remains.
        setFormula("[Account.A0101,Metric.Money] = null");
        run(Map.of("caseId", 80L, "rangeId", 85L));
        assertEquals(Map.of("E0101/A0102", 30.0), cells());
    }

    @Test
    void failsTheCaseWhenARuleWithANumberCoversMoreCellsThanAllowed() {
        // Sets BG044 to 2 for model 10. The run then fails with TooMuchNumberException and status
        // 3, and writes no cell.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("eb_paramsetting");
        param.set("model", 10L);
        param.set("number", "BG044");
        param.set("value", "2");
        SaveServiceHelper.save(new DynamicObject[]{param});

        TaskInfo info = run(Map.of("caseId", 80L, "rangeId", 85L));
        assertTrue(info.getDesc().startsWith("3 ") && info.getDesc().contains("TooMuchNumberException"), info.getDesc());
        assertEquals("3", detailLog().getString("status"));
        assertEquals(Map.of("E0101/A0101", 100.0, "E0101/A0102", 30.0, "E0102/A0101", 50.0), cells());
    }

    @Test
    void calculatesASimpleRuleOnItsWholeRangeAboveTheLimitWhenTheRangeIsNotOptimized() {
        // 1003 个组织 × 1001 个期间，超过一百万
        List<DynamicObject> members = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // Adds 1000 organisations under 1002 and 1000 periods under 3001, all saved in one
            // call.
            members.add(member("epm_entitymembertree", "EX" + i, 1002L));
            members.add(member("epm_bperiodmembertree", "PX" + i, 3001L));
        }
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        DynamicObject range = BusinessDataServiceHelper.loadSingle(85L, "eb_rulecaseexecrange");
        // Widens the range from FY2026 with scope 10 to BudgetPeriod with scope 100, so the new
        // periods fall inside it.
        range.set("execrange", range.getString("execrange").replace("\"FY2026\", \"scope\": \"10\"", "\"BudgetPeriod\", \"scope\": \"100\""));
        SaveServiceHelper.save(new DynamicObject[]{range});

        // Turns the calculation optimisation off for this run only; the finally block clears the
        // property so later tests see the default.
        System.setProperty("eb_global_param.olap_calc_opt", "false");
        try {
            run(Map.of("caseId", 80L, "rangeId", 85L));
        } finally {
            System.clearProperty("eb_global_param.olap_calc_opt");
        }
        // The rule still writes 15 for E0102 over the full, unoptimised range.
        assertEquals(15.0, cells().get("E0102/A0102"));
    }

    private static DynamicObject member(String entity, String number, long parent) {
        // Builds an unsaved member of model 10 whose name equals its number.
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", 10L);
        member.set("number", number);
        member.set("name", number);
        member.set("parent", parent);
        return member;
    }

    @Test
    void thePlatformsExecuteRunsTheCaseThroughTheService() {
        FormView platform = (FormView) FormRuntime.open("eb_bizrulemanageplatform");
        // The platform reads the case and range ids from this JSON field when its execute item is
        // clicked.
        FormRuntime.setValue(platform, "exec_rule_case_json", "{\"caseId\":80,\"rangeId\":85}");
        FormRuntime.itemClick(platform, "execrulecasetoolbarap", "exec_rule_case");
        assertTrue(platform.getNotifications().contains("success: 执行成功"), platform.getNotifications().toString());
        assertEquals(15.0, cells().get("E0102/A0102"));
    }
}
