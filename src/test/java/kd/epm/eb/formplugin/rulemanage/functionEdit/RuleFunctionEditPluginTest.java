package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/**
 * The rule function editor of model 10, for a rule on Account whose left side is in the product dataset (32).
 */
class RuleFunctionEditPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("rulemanage/model.json");
    }

    private static IFormView open(String functionType) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_rulefunction");
        param.setCustomParam("MODELID", 10L);
        param.setCustomParam("dataset", 32L);
        param.setCustomParam("bizModelId", 22L);
        param.setCustomParam("mainDimNumber", "Account");
        param.setCustomParam("functionType", functionType);
        return FormRuntime.open(param);
    }

    private static void pickMember(IFormView view, String choiceCallBack, String field, long id, String name, String number) {
        FormRuntime.click(view, field);
        FormRuntime.closeChild(view, choiceCallBack, "1");
        List<Member> rows = new ArrayList<>();
        rows.add(new Member(id, name, number));
        FormRuntime.closeChild(view, field, rows);
    }

    private static RuleFunction result(IFormView view) {
        assertTrue(((FormView) view).isClosed(), FormRuntime.describe(view));
        return (RuleFunction) SerializationUtils.deSerializeFromBase64((String) ((FormView) view).getReturnData());
    }

    @Test
    void editsTheTwoSidesOfXRangeAndReturnsTheFunction() {
        IFormView view = open("XRange");
        assertEquals("relation", view.getModel().getValue("functiontype"));

        FormRuntime.setValue(view, "dimensionlist", "Entity");
        pickMember(view, "eb_rulechoce2", "dimember", 102L, "华东", "E01");
        FormRuntime.setValue(view, "dimensionlist2", "Product");
        pickMember(view, "eb_rulechoce3", "dimember2", 502L, "手机", "P01");
        assertEquals("XRange(组织,华东,产品,手机)", view.getModel().getValue("functionresult"));

        FormRuntime.click(view, "btnok");
        RuleFunction function = result(view);
        assertEquals("XRange", function.getFunctionName());
        assertEquals("XRange(组织,华东,产品,手机)", function.getFunctionShowStr());
        Map<String, Object> values = function.getAllVals();
        assertEquals("Entity", values.get("dimensionlist"));
        assertEquals("E01", values.get("dimember"));
        assertEquals("Product", values.get("dimensionlist2"));
        assertEquals("P01", values.get("dimember2"));
    }
}
