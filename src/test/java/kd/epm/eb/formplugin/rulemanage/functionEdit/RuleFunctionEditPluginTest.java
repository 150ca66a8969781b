/*
 * Drives the eb_rulefunction editor through the form runtime for several function types. open()
 * passes model 10, dataset 32, business model 22 and main dimension Account, and the functionType
 * parameter picks the function the editor starts on. Members are picked by clicking a field and
 * closing its child forms with the chosen data. OK closes the editor with the RuleFunction
 * serialized to Base64 as its return data, which result() decodes. A nested function opens a
 * second eb_rulefunction as a child, and its result is written back into the parent's field.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;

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

    /**
     * All tests share this context; only the function type differs.
     */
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

    /**
     * Picking a member takes two closes: the choice dialog answered "1", then the member list
     * returning one Member. Answering "2" opens a nested function editor instead, as the last test
     * shows.
     */
    private static void pickMember(IFormView view, String choiceCallBack, String field, long id, String name, String number) {
        FormRuntime.click(view, field);
        FormRuntime.closeChild(view, choiceCallBack, "1");
        List<Member> rows = new ArrayList<>();
        rows.add(new Member(id, name, number));
        FormRuntime.closeChild(view, field, rows);
    }

    private static RuleFunction result(IFormView view) {
        // Returned data exists only after OK closes the view, so this checks the close first and
        // prints the runtime log if it did not happen.
        assertTrue(((FormView) view).isClosed(), FormRuntime.describe(view));
        return (RuleFunction) SerializationUtils.deSerializeFromBase64((String) ((FormView) view).getReturnData());
    }

    @Test
    void editsTheTwoSidesOfXRangeAndReturnsTheFunction() {
        IFormView view = open("XRange");
        // XRange opens under the relation function type.
        assertEquals("relation", view.getModel().getValue("functiontype"));

        FormRuntime.setValue(view, "dimensionlist", "Entity");
        pickMember(view, "eb_rulechoce2", "dimember", 102L, "华东", "E01");
        FormRuntime.setValue(view, "dimensionlist2", "Product");
        pickMember(view, "eb_rulechoce3", "dimember2", 502L, "手机", "P01");
        // The shown text is built from dimension and member display names in field order: Entity,
        // E01, Product, P01 give XRange(组织,华东,产品,手机).
        assertEquals("XRange(组织,华东,产品,手机)", view.getModel().getValue("functionresult"));

        FormRuntime.click(view, "btnok");
        RuleFunction function = result(view);
        assertEquals("XRange", function.getFunctionName());
        assertEquals("XRange(组织,华东,产品,手机)", function.getFunctionShowStr());
        // The stored values keep members by number (E01, P01), not by the names shown in the text.
        Map<String, Object> values = function.getAllVals();
        assertEquals("Entity", values.get("dimensionlist"));
        assertEquals("E01", values.get("dimember"));
        assertEquals("Product", values.get("dimensionlist2"));
        assertEquals("P01", values.get("dimember2"));
    }

    /** The dimension-member form closes with income (A01) picked. */
    private static void pickIncome(IFormView view, String field) {
        // The member form returns a JSON FormulaMemberPojo, unlike the Member list used by
        // pickMember.
        DimMemberPojo account = new DimMemberPojo();
        account.setDimNumber("Account");
        account.setId(202L);
        account.setNumber("A01");
        account.setName("收入");
        FormulaMemberPojo picked = new FormulaMemberPojo();
        picked.setRefDimMembers(List.of(account));
        FormRuntime.click(view, field);
        FormRuntime.closeChild(view, field, JsonUtils.getJsonString(picked));
    }

    private static boolean notified(IFormView view, String text) {
        return ((FormView) view).getNotifications().stream().anyMatch(shown -> shown.contains(text));
    }

    /**
     * Arguments come in pairs of (cycle, percent). Each percent becomes a BigDecimal with scale 2,
     * so 40 becomes 0.40.
     */
    private static void returnRows(IFormView view, int... cyclesAndPercents) {
        // Clearing the entry first means each call replaces the rows rather than adding to them.
        view.getModel().deleteEntryData("returnentity");
        for (int i = 0; i < cyclesAndPercents.length; i += 2) {
            int row = view.getModel().createNewEntryRow("returnentity");
            FormRuntime.setValue(view, "returncycle", cyclesAndPercents[i], row);
            FormRuntime.setValue(view, "returnscale", BigDecimal.valueOf(cyclesAndPercents[i + 1], 2), row);
        }
    }

    @Test
    void anotherFunctionRowClickedShowsThatFunctionsEditor() {
        IFormView view = open("Member");
        // Clicking a row of the function list switches the editor to that function with empty
        // arguments; Ancestor starts with 1 as its third argument.
        FormRuntime.rowClick(view, "entryentity", 1);
        assertEquals("Children(,)", view.getModel().getValue("functionresult"));
        FormRuntime.rowClick(view, "entryentity", 0);
        assertEquals("Ancestor(,,1)", view.getModel().getValue("functionresult"));
    }

    @Test
    void recognitionByReturnCyclesChecksTheRatios() {
        IFormView view = open("RecognitionSP");
        pickIncome(view, "account");
        FormRuntime.setValue(view, "taxrate", new BigDecimal("0.13"));

        // Cycle 1 appears twice, so OK is refused.
        returnRows(view, 1, 40, 1, 60);
        FormRuntime.click(view, "btnok");
        assertTrue(notified(view, "重复的回款周期"));
        // 0.40 + 0.70 = 1.10, above 100%, so OK is refused and the view stays open.
        returnRows(view, 1, 40, 3, 70);
        FormRuntime.click(view, "btnok");
        assertTrue(notified(view, "不允许大于100%"));
        assertFalse(((FormView) view).isClosed());

        // below 100% the user is asked, and "no" (no more changes) keeps the function
        returnRows(view, 1, 40, 3, 50);
        FormRuntime.click(view, "btnok");
        FormRuntime.confirm(view, "returnentity", MessageBoxResult.No);
        RuleFunction function = result(view);
        // The tax rate shows as 13.00%, and each row as cycle|percent, in row order.
        assertEquals("RecognitionSP(收入,13.00%,1|40.00%,3|50.00%)", function.getFunctionShowStr());
        assertEquals("0.13", function.getAllVals().get("taxrate"));
        // The return rows are stored as a list, one item per row.
        assertEquals(2, ((List<?>) function.getAllVals().get("returnentity")).size());
    }

    @Test
    void recognitionByPeriodsShowsItsWholeNumberPeriods() {
        IFormView view = open("RecognitionP");
        pickIncome(view, "account");
        // the periods are integer fields: a whole number set on them, as the launcher gives it, is held as an Integer
        FormRuntime.setValue(view, "returnperiodnum", 3L);
        FormRuntime.setValue(view, "confirmperiod", 2L);
        FormRuntime.setValue(view, "taxrate", new BigDecimal("0.13"));
        assertEquals("RecognitionP(收入,3,2,13.00%)", view.getModel().getValue("functionresult"));
    }

    @Test
    void memberOfAccountNeedsADataset() {
        IFormView view = open("Member");
        // A Member function on the Account dimension needs a dataset, so OK without one only shows
        // a notification.
        FormRuntime.setValue(view, "dimensionlist", "Account");
        pickIncome(view, "dimgroup");
        FormRuntime.click(view, "btnok");
        assertTrue(notified(view, "请选择数据集"));

        // another dataset drops the group picked from the former one
        FormRuntime.setValue(view, "dataset", "DS02");
        assertEquals("Member(科目,产品数据集,)", view.getModel().getValue("functionresult"));
        pickIncome(view, "dimgroup");
        assertEquals("Member(科目,产品数据集,收入)", view.getModel().getValue("functionresult"));
        FormRuntime.click(view, "btnok");
        Map<String, Object> values = result(view).getAllVals();
        assertEquals("DS02", values.get("dataset"));
        // The dimgroup value is stored as the member form's JSON, so it is read back with
        // JsonUtils.
        assertEquals("A01", JsonUtils.readValue((String) values.get("dimgroup"), FormulaMemberPojo.class).getRefDimMembers().get(0).getNumber());
    }

    @Test
    void aStringFunctionNestedInMemberIsEditedInItsOwnEditorThenAgainWithItsFieldEnabled() {
        IFormView view = open("Member");
        FormRuntime.setValue(view, "dimensionlist", "Entity");
        // Choosing btn_stringfun makes stringfun the input, and clicking it opens a nested editor
        // on the string functions, with GetName first.
        FormRuntime.setValue(view, "singleselectmemfun", "btn_stringfun");
        FormRuntime.click(view, "stringfun");
        IFormView nested = FormRuntime.child(view, "eb_rulefunction");
        assertEquals("string", nested.getModel().getValue("functiontype"));
        assertEquals("GetName", nested.getModel().getValue("functionname", 0));
        FormRuntime.setValue(nested, "dimensionlist", "Entity");
        pickMember(nested, "eb_rulechoce2", "dimember", 102L, "华东", "E01");
        FormRuntime.click(nested, "btnok");
        // The nested editor's OK writes its shown text into the parent's stringfun field.
        assertEquals("GetName(组织,华东)", view.getModel().getValue("stringfun"));
        FormRuntime.click(view, "btnok");
        RuleFunction member = result(view);
        // stringfun is stored as the nested function's JSON, and RuleFunctionFactory turns it back
        // into a function.
        assertEquals("GetName", RuleFunctionFactory.fromJsonString((String) member.getAllVals().get("stringfun")).getFunctionName());

        // The editor is opened again with the function's key and its Base64 form, as a caller
        // editing an existing function would.
        FormShowParameter param = view.getFormShowParameter();
        param.setCustomParam("functionKey", member.getFunctionKey());
        param.setCustomParam("functionInfo", SerializationUtils.serializeToBase64(member));
        param.setPageId(null);
        FormView again = (FormView) FormRuntime.open(param);
        assertEquals("GetName(组织,华东)", again.getModel().getValue("stringfun"));
        // The restored state enables stringfun and disables dimgroup, matching the string-function
        // choice made before.
        assertTrue(again.isEnable("stringfun"));
        assertFalse(again.isEnable("dimgroup"));
    }

    @Test
    void aMemberRangeFunctionIsNestedOnTheParentsDimensionOnly() {
        IFormView view = open("Children");
        FormRuntime.setValue(view, "dimensionlist", "Entity");
        FormRuntime.click(view, "dimember");
        // Answering "2" opens a nested function editor in place of the member list.
        FormRuntime.closeChild(view, "eb_rulechoce2", "2");
        IFormView nested = FormRuntime.child(view, "eb_rulefunction");
        assertEquals("relation", nested.getModel().getValue("functiontype"));
        // The nested editor offers only the parent's dimension, Entity.
        assertEquals(List.of("Entity"), ((kd.bos.form.field.ComboEdit) nested.getControl("dimensionlist")).getComboItems().stream()
                .map(item -> item.getValue()).collect(java.util.stream.Collectors.toList()));
        pickMember(nested, "eb_rulechoce2", "dimember", 102L, "华东", "E01");
        FormRuntime.click(nested, "btnok");
        // The nested function's text becomes the parent's dimember value, and the saved values
        // mark it with childIsFun "true".
        assertEquals("Ancestor(组织,华东,1)", view.getModel().getValue("dimember"));
        FormRuntime.click(view, "btnok");
        assertEquals("true", result(view).getAllVals().get("childIsFun"));
    }
}
