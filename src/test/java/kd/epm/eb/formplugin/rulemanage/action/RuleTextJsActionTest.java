/*
 * Walks the round trips between the rule page and its front end. The page answers by setting an
 * InvokePojo on the customcontrolap control, naming a front method and, when it needs the current
 * rules, a callback event. The test fires that callback with the ModelPojo it holds. setUp opens a
 * NEW rule on model 10, business model 21 and builds a ModelPojo with one empty Account row as
 * focus. Every test starts with pickLeftSide and then passes on the ModelPojo from the last
 * updateModelPojo, so the steps must run in that order.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * Front-end events of the rule matrix of model 10, business model 21, on a new rule of the Account dimension.
 */
class RuleTextJsActionTest {

    /**
     * The rule page, opened anew for each test.
     */
    private IFormView view;
    /**
     * Holds the one empty Account row, marked as focus by its id; the first callback posts it.
     */
    private ModelPojo modelPojo;

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("rulemanage/model.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_rulemanage");
        param.setCustomParam("openRulePojo", JsonUtils.getJsonString(
                new OpenRulePojo().setTypeString("NEW").setModelIdLong(10L).setBusinessModelIdLong(21L)));
        view = FormRuntime.open(param);
        RuleManageRowPojo row = RuleJsUtils.getEmptyRuleManageRowPojo(10L, 21L, "Account");
        List<RuleManageRowPojo> rows = new ArrayList<>();
        rows.add(row);
        modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(rows);
        modelPojo.setFocusIdString(row.getIdString());
    }

    private ModelPojo sentToFrontEnd() {
        // Only the last instruction left on the control is visible, so this must be read before
        // the next event replaces it.
        InvokePojo invokePojo = (InvokePojo) ((CustomControl) view.getControl("customcontrolap")).getData();
        // Any pending instruction other than updateModelPojo fails the test here.
        assertEquals("updateModelPojo", invokePojo.getFrontMethodNameString());
        return (ModelPojo) invokePojo.getEndToFrontObject();
    }

    /** The toolbar's member F7 picks income (202); the page asks the front end for the rules, which calls back with them. */
    private void pickLeftSide() {
        // Closing the member F7 with member 202 does not change the rules yet: it only leaves a
        // request for the front end to call back.
        FormRuntime.itemClick(view, "toolbarap", "member");
        FormRuntime.closeChild(view, "member", picked(202L));
        // The rules change only when this callback fires, with the posted ModelPojo whose focus
        // row gets the member.
        assertEquals("frontCallEndDealDimMemberClick", ((InvokePojo) ((CustomControl) view.getControl("customcontrolap")).getData()).getCallbackEndMethodNameString());
        FormRuntime.customEvent(view, "customcontrolap", "frontCallEndDealDimMemberClick", JsonUtils.getJsonString(modelPojo));
    }

    private static ListSelectedRowCollection picked(long memberId) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(memberId));
        return rows;
    }

    @Test
    void aPickedMemberBecomesTheLeftSideOfTheRule() {
        pickLeftSide();

        ModelPojo updated = sentToFrontEnd();
        List<FormulaPojo> formula = updated.getRuleManageRowPojoList().get(0).getFormulaPojoList();
        // Two tokens: the picked member, and the equals token added after it.
        assertEquals(2, formula.size());
        assertEquals("member", formula.get(0).getTypeString());
        assertEquals("A01", formula.get(0).getNumberString());
        assertEquals("收入", formula.get(0).getValueString());
        // The left member carries showMembRange as its callback, the event the range-grid test
        // fires for it.
        assertEquals("showMembRange", formula.get(0).getCallbackMethodNameString());
        assertEquals("=", formula.get(1).getValueString());
        // The first update sets the version to "1" and the row's execute range to ALL.
        assertEquals("1", updated.getVersionString());
        assertEquals("ALL", updated.getRuleManageRowPojoList().get(0).getExecuterangeString());
    }

    @Test
    void aNewFunctionIsAddedToTheFormulaAndOpensAgainForEditing() {
        pickLeftSide();
        ModelPojo withLeftSide = sentToFrontEnd();

        // the toolbar's Member function opens the function editor on the left side's dataset
        FormRuntime.itemClick(view, "toolbarap", "Member");
        // The editor gets dataset 31, the dataset of the left member A01 in the posted rules.
        FormRuntime.customEvent(view, "customcontrolap", "showFunctionNewPage", JsonUtils.getJsonString(withLeftSide));
        IFormView editor = FormRuntime.child(view, "eb_rulefunction");
        assertEquals(Long.valueOf(31L), editor.getFormShowParameter().getCustomParam("dataset"));
        // Entity is chosen and E01 is picked in dimgroup, which the editor receives as a JSON
        // FormulaMemberPojo.
        FormRuntime.setValue(editor, "dimensionlist", "Entity");
        DimMemberPojo entity = new DimMemberPojo();
        entity.setDimNumber("Entity");
        entity.setId(102L);
        entity.setNumber("E01");
        entity.setName("华东");
        FormulaMemberPojo picked = new FormulaMemberPojo();
        picked.setRefDimMembers(List.of(entity));
        FormRuntime.click(editor, "dimgroup");
        FormRuntime.closeChild(editor, "dimgroup", JsonUtils.getJsonString(picked));
        // OK closes the editor, but the formula changes only after the callback below.
        FormRuntime.click(editor, "btnok");

        // the page asks the front end for the rules, which calls back with them
        InvokePojo ask = (InvokePojo) ((CustomControl) view.getControl("customcontrolap")).getData();
        assertEquals("frontCallEndUpdateFormulaOrFunction", ask.getCallbackEndMethodNameString());
        FormRuntime.customEvent(view, "customcontrolap", ask.getCallbackEndMethodNameString(), JsonUtils.getJsonString(withLeftSide));
        ModelPojo withFunction = sentToFrontEnd();
        List<FormulaPojo> formula = withFunction.getRuleManageRowPojoList().get(0).getFormulaPojoList();
        // The function is appended after the left member and the equals token, at index 2.
        assertEquals(3, formula.size());
        FormulaPojo function = formula.get(2);
        assertEquals("function", function.getTypeString());
        assertEquals("Member", function.getToolEnumKeyString());
        // The shown text uses the dimension's display name and the member's name, not their
        // numbers.
        assertEquals("Member(组织,华东)", function.getValueString());

        Map<String, Object> args = new LinkedHashMap<>();
        args.put("formulaPojo", function);
        args.put("modelPojo", withFunction);
        // The edit event takes the token itself and the current rules under these two keys.
        FormRuntime.customEvent(view, "customcontrolap", "showFunctionEditPage", JsonUtils.getJsonString(args));
        List<IFormView> editors = ((FormView) view).getChildren();
        // The editor opened last is the last child of the page.
        IFormView reopened = editors.get(editors.size() - 1);
        // The reopened editor is filled from the token's stored values, not left on its defaults.
        assertEquals("Entity", reopened.getModel().getValue("dimensionlist"));
        assertEquals("Member(组织,华东)", reopened.getModel().getValue("functionresult"));
    }

    @Test
    void aMemberPickedInTheRangeGridJoinsTheFormulaMember() {
        pickLeftSide();
        ModelPojo withLeftSide = sentToFrontEnd();
        FormulaPojo left = withLeftSide.getRuleManageRowPojoList().get(0).getFormulaPojoList().get(0);
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("modelPojo", withLeftSide);
        args.put("ruleManageRowPojo", withLeftSide.getRuleManageRowPojoList().get(0));
        args.put("formulaPojo", left);
        // The range grid gets one row per dimension, the main dimension first, so Entity sits at
        // row 1.
        FormRuntime.customEvent(view, "customcontrolap", "showMembRange", JsonUtils.getJsonString(args));
        List<Object> dims = new ArrayList<>();
        view.getModel().getEntryEntity("dimmembentity").forEach(row -> dims.add(row.get("dimensionnum")));
        assertEquals(List.of("Account", "Entity", "BudgetPeriod", "Metric"), dims);

        // The member field acts on the focused entry row, so row 1 (Entity) is clicked first.
        FormRuntime.rowClick(view, "dimmembentity", 1);
        FormRuntime.click(view, "dimmember");
        FormRuntime.closeChild(view, "dimmember", picked(102L));
        // The grid shows the picked member as name(number).
        assertEquals("华东(E01)", view.getModel().getValue("dimmember", 1));
        // Grid changes reach the rules only through this event, which stores them as members of
        // the left token other than the main one.
        FormRuntime.customEvent(view, "customcontrolap", "entryEntityRowChangeUpdate", JsonUtils.getJsonString(withLeftSide));
        FormulaPojo updated = sentToFrontEnd().getRuleManageRowPojoList().get(0).getFormulaPojoList().get(0);
        assertEquals("E01", updated.getNotMainMemberList().get(0).getNumberString());
    }
}
