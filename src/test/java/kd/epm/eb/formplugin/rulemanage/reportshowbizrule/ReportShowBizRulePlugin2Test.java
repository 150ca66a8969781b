package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * The business rules of a report cell of model 10: A01 of East in FY2024 is computed by R802 from A03.
 */
class ReportShowBizRulePlugin2Test {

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

    private IFormView show(String account) {
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Entity", "E01");
        cell.put("Account", account);
        cell.put("BudgetPeriod", "FY2024");
        cell.put("Metric", "Money");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_reportshowbizrule");
        param.setCustomParam("modelId", 10L);
        param.setCustomParam("dataSetId", 31L);
        param.setCustomParam("allDimNum", cell);
        report.showForm(param);
        return FormRuntime.child(report, "eb_reportshowbizrule");
    }

    @Test
    void showsTheRuleThatComputesTheCell() {
        IFormView view = show("A01");
        assertEquals("R802", ((Label) view.getControl("rulenumbertap")).getText(), FormRuntime.describe(view));
        assertTrue(((FormView) view).getNotifications().isEmpty(), FormRuntime.describe(view));

        // the rule's relation graph opens from the panel
        FormRuntime.click(view, "relation_graph");
        assertTrue(FormRuntime.describe(view).contains("form shown eb_relationgraph"), FormRuntime.describe(view));
    }
}
