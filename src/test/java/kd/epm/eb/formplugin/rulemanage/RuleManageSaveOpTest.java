/*
 * Drives the rule page through the launcher's form runtime to check what a save persists and what
 * it refuses. Each test opens eb_rulemanage with a serialized OpenRulePojo and builds rows whose
 * formula is a member token, an equals token, a member token and text. It posts them, wrapped in a
 * RuleAuditPojo, as the "save" custom event. Assertions then read eb_bizruleset and eb_rulemutex
 * back through QueryServiceHelper. setUp reloads the same seed before every test, so rules saved
 * in one test never reach another.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * Saving the rule matrix of model 10, business model 21: the page posts its rules to the "save" event.
 */
class RuleManageSaveOpTest {

    @BeforeEach
    void setUp() {
        // The runtime and the model cache context are cleared before the seed load, so pages,
        // children and cached model data from an earlier test can't change this one's results.
        FormRuntime.reset();
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("rulemanage/model.json");
    }

    /**
     * The page takes its mode, model, business model and rule ids from the JSON in the
     * openRulePojo custom parameter, so every test states them in an OpenRulePojo.
     */
    private static IFormView open(OpenRulePojo openRulePojo) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_rulemanage");
        param.setCustomParam("openRulePojo", JsonUtils.getJsonString(openRulePojo));
        return FormRuntime.open(param);
    }

    /**
     * The number is what the saved formula text uses, as in [Account.A01]; the value is the
     * display name.
     */
    private static FormulaPojo member(String number, String name) {
        FormulaPojo pojo = new FormulaPojo();
        pojo.setTypeString("member");
        pojo.setNumberString(number);
        pojo.setValueString(name);
        return pojo;
    }

    /** A01 = A03 * 2 on the Account dimension. */
    private static RuleManageRowPojo row(String number) {
        // The empty row already carries an id when it is built, and the tests read that id back
        // after saving to find the stored record.
        RuleManageRowPojo row = RuleJsUtils.getEmptyRuleManageRowPojo(10L, 21L, "Account");
        row.setNumberString(number);
        row.setShowNameString("收入按费用");
        // Index 0 is the left side and index 2 the first right-side member; the other test
        // replaces exactly those positions.
        List<FormulaPojo> formula = new ArrayList<>();
        formula.add(member("A01", "收入"));
        formula.add(RuleJsUtils.getEqualsFormulaPojo());
        formula.add(member("A03", "成本"));
        // The helper returns a list of tokens for "*2", so the formula's length is not fixed past
        // index 2.
        formula.addAll(RuleJsUtils.getTextFormulaPojoList("*2"));
        row.setFormulaPojoList(formula);
        return row;
    }

    /**
     * The event is fired in the calling thread, so a KDBizException from the page's checks comes
     * out of this call, which assertThrows relies on.
     */
    private static void save(IFormView view, RuleManageRowPojo... rows) {
        ModelPojo modelPojo = new ModelPojo();
        // The rows are copied into an ArrayList because List.of returns an immutable list.
        modelPojo.setRuleManageRowPojoList(new ArrayList<>(List.of(rows)));
        RuleAuditPojo audit = new RuleAuditPojo();
        audit.setModelPojo(modelPojo);
        FormRuntime.customEvent(view, "customcontrolap", "save", JsonUtils.getJsonString(audit));
    }

    @Test
    void savesTheRulesOfTheMatrix() {
        IFormView view = open(new OpenRulePojo().setTypeString("NEW").setModelIdLong(10L).setBusinessModelIdLong(21L));
        RuleManageRowPojo row = row("R100");
        save(view, row);

        assertTrue(((FormView) view).getNotifications().stream().anyMatch(text -> text.contains("保存成功")));
        DynamicObject rule = QueryServiceHelper.queryOne("eb_bizruleset", "id,number,name,model,maindimension,seq,dataset,usescope,formula,formulajson",
                new QFilter("number", "=", "R100").toArray());
        // The stored record keeps the id the row carried before the save, so that id becomes the
        // rule's key.
        assertEquals(Long.parseLong(row.getIdString()), rule.getLong("id"));
        // 12 is the main dimension the seed gives Account; seq 1 because R100 is the only row
        // saved; dataset 31 is the one holding the left member A01.
        assertEquals(12L, rule.getLong("maindimension"));
        assertEquals(1, rule.getInt("seq"));
        assertEquals(31L, rule.getLong("dataset"));
        // The row never set a range, yet the stored use scope names the Metric member Money.
        assertTrue(rule.getString("usescope").contains("{\"dimensionNumber\":\"Metric\",\"memberList\":[{\"number\":\"Money\""));
        assertTrue(rule.getString("formulajson").contains("\"numberString\":\"A03\""));
        // Each member token becomes [dimension.number] and the text token is appended as it is:
        // A01, "=", A03, "*2" give this string.
        assertEquals("[Account.A01] = [Account.A03]*2", rule.getString("formula"));
        // Saving a rule writes exactly one mutex record that points to it.
        assertEquals(1, QueryServiceHelper.query("eb_rulemutex", "rule", new QFilter("rule", "=", rule.getLong("id")).toArray()).size());
    }

    @Test
    void refusesAnEditedLeftSideAndDeletesRemovedRules() {
        IFormView first = open(new OpenRulePojo().setTypeString("NEW").setModelIdLong(10L).setBusinessModelIdLong(21L));
        // A02 is in the product dataset, whose Product dimension the rule's range does not set
        RuleManageRowPojo crossDataset = row("R099");
        // Only the right member changes, to A02; the save is refused because A02's dataset has a
        // Product dimension that the range leaves unset.
        crossDataset.getFormulaPojoList().set(2, member("A02", "费用"));
        KDBizException scope = assertThrows(KDBizException.class, () -> save(first, crossDataset));
        assertTrue(scope.getMessage().contains("产品(Product)"), scope.getMessage());

        RuleManageRowPojo kept = row("R100");
        RuleManageRowPojo removed = row("R101");
        // Both rows are saved in NEW mode, so the edit page below can open both ids.
        save(first, kept, removed);
        long keptId = Long.parseLong(kept.getIdString());
        List<Long> ids = List.of(keptId, Long.parseLong(removed.getIdString()));

        IFormView edit = open(new OpenRulePojo().setTypeString("EDIT").setRuleIdLongList(ids));
        RuleManageRowPojo changed = row("R100");
        changed.setIdString(kept.getIdString());
        changed.setTypeString("EDIT");
        // Replacing the left member, A01 with A03, on an existing rule must be refused.
        changed.getFormulaPojoList().set(0, member("A03", "成本"));
        KDBizException error = assertThrows(KDBizException.class, () -> save(edit, changed));
        assertTrue(error.getMessage().contains("左等式不允许修改"), error.getMessage());

        RuleManageRowPojo same = row("R100");
        same.setIdString(kept.getIdString());
        same.setTypeString("EDIT");
        // The payload lists R100 only; saving it removes R101, which was opened on this page but
        // is no longer sent.
        save(edit, same);
        List<String> numbers = new ArrayList<>();
        // Every rule of model 10 is queried, so any rule left over from earlier saves would show
        // up here.
        QueryServiceHelper.query("eb_bizruleset", "number", new QFilter("model", "=", 10L).toArray())
                .forEach(rule -> numbers.add(rule.getString("number")));
        assertEquals(List.of("R100"), numbers);
    }
}
