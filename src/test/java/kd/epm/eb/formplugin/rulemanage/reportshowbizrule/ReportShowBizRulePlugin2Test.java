/*
 * Tests the eb_reportshowbizrule panel, which shows the business rule that computes a report cell.
 * setUp loads the model and graph seeds and opens eb_rulemanage in EDIT mode on rule 802, as the
 * page the panel is shown from. show() builds the cell as a map from dimension number to member
 * number, opens the panel with model 10 and a dataset id, and returns the child view. Rule numbers
 * are read from the rulenumbertap label. FormRuntime.describe is given as the failure message, so
 * a failed assertion prints the runtime log.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * The business rules of a report cell of model 10: A01 of East in FY2024 is computed by R802 from A03.
 */
class ReportShowBizRulePlugin2Test {

    /**
     * The page every panel is opened from; notices about cells with no rule appear on this page.
     */
    private IFormView report;

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("rulemanage/model.json");
        EntityStore.loadSeedResource("rulemanage/graph.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_rulemanage");
        param.setCustomParam("openRulePojo", JsonUtils.getJsonString(new OpenRulePojo().setTypeString("EDIT").singleRuleIdLong(802L)));
        report = FormRuntime.open(param);
    }

    private IFormView show(String entity, String account, long datasetId) {
        // Entity and Account vary between tests; BudgetPeriod FY2024 and Metric Money are fixed.
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Entity", entity);
        cell.put("Account", account);
        cell.put("BudgetPeriod", "FY2024");
        cell.put("Metric", "Money");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_reportshowbizrule");
        param.setCustomParam("modelId", 10L);
        param.setCustomParam("dataSetId", datasetId);
        param.setCustomParam("allDimNum", cell);
        // The panel is opened as a child of the report, so it is read back with FormRuntime.child.
        report.showForm(param);
        return FormRuntime.child(report, "eb_reportshowbizrule");
    }

    @Test
    void showsTheRuleThatComputesTheCell() {
        IFormView view = show("E01", "A01", 31L);
        assertEquals("R802", ((Label) view.getControl("rulenumbertap")).getText(), FormRuntime.describe(view));
        // A matched rule leaves no notifications on the panel.
        assertTrue(((FormView) view).getNotifications().isEmpty(), FormRuntime.describe(view));

        // the rule's relation graph opens from the panel
        FormRuntime.click(view, "relation_graph");
        assertTrue(FormRuntime.describe(view).contains("form shown eb_relationgraph"), FormRuntime.describe(view));
    }

    @Test
    void aRightSideMemberDrillsToTheRuleThatComputesIt() {
        IFormView view = show("E01", "A01", 31L);
        // The key names the right-side token of the shown formula; clicking it moves the panel to
        // R801, which computes that member.
        FormRuntime.click(view, "formult`1-val");
        assertEquals("R801", ((Label) view.getControl("rulenumbertap")).getText(), FormRuntime.describe(view));
    }

    @Test
    void aNonLeafCellWithoutARuleListsItsDetailData() {
        // A02 on the Entity member in dataset 32 has no rule, so the panel lists the detail data
        // in eb_dynamicentryentity.
        IFormView view = show("Entity", "A02", 32L);
        assertTrue(FormRuntime.describe(view).contains("form shown eb_dynamicentryentity"), FormRuntime.describe(view));
    }

    @Test
    void aDetailRowPickedFromAnotherBusinessModelsDataShowsItsRule() {
        IFormView view = show("Entity", "A01", 32L);
        // The detail list closes with row 0 picked, given as a JSON list of row indexes.
        FormRuntime.closeChild(view, "btnok", "{\"outputSelectRowIndexIntegerList\":[0]}");
        assertEquals("R802", ((Label) view.getControl("rulenumbertap")).getText(), FormRuntime.describe(view));
    }

    @Test
    void aRuleScopedToAnotherEntityIsShownForThatEntityOnly() {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(802L, "eb_bizruleset");
        // R802's use scope is narrowed to Entity E02 and saved, before the panel is opened.
        rule.set("usescope", "[{\"dimensionNumber\":\"Entity\",\"memberList\":[{\"number\":\"E02\",\"scope\":\"10\"}]}]");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        show("E01", "A01", 31L);
        // For E01 the notice appears on the report page, not on the panel.
        assertTrue(((FormView) report).getNotifications().toString().contains("暂无可匹配的规则"), FormRuntime.describe(report));
        IFormView scoped = show("E02", "A01", 31L);
        // The same rule is still found for E02, the entity its scope names.
        assertEquals("R802", ((Label) scoped.getControl("rulenumbertap")).getText(), FormRuntime.describe(scoped));
    }
}
