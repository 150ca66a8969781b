/*
 * Drives the rule-control list form through FormRuntime on seeded data and checks what it lists
 * and how allotting works. open resets the runtime, loads the seed and sets the current user
 * before opening, so every test starts from the same store. orgs builds the one-row result that
 * the organisation picker hands back, and allotted reads back from the store the allotment rows of
 * a rule. The first test finds columns by key and rows by their first cell. The second selects
 * rules, clicks allot, answers the picker and checks both the messages and the stored allotments.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class RuleControlListPluginTest {

    /**
     * The reset must come before the seed is loaded, or records and views from earlier tests would
     * remain. The user id is set before the form opens so that it is already in place while the
     * form loads.
     */
    private static FormView open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/rulecontrol.json");
        RequestContext.get().setCurrUserId(1L);
        return (FormView) FormRuntime.open("eb_rulecontrollist");
    }

    /**
     * The single row carries id, number, name and type "org", with number and name both taken from
     * the name argument.
     */
    private static DynamicObjectCollection orgs(long id, String name) {
        DynamicObject org = new DynamicObject();
        org.set("id", id);
        org.set("number", name);
        org.set("name", name);
        org.set("type", "org");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(org);
        return rows;
    }

    /**
     * Collects the distinct allotted organisation ids stored for a rule. An empty set means no
     * allotment row exists for that rule.
     */
    private static Set<Long> allotted(long ruleId) {
        return QueryServiceHelper.query("eb_ocntrolrule_allotorg", "allotedorg", new QFilter("controlrulemainid", "=", ruleId).toArray())
                .stream().map(row -> row.getLong("allotedorg")).collect(Collectors.toSet());
    }

    @Test
    void listsTheModelsRulesWithAccountsMembersAndAllottedOrganisations() {
        FormView view = open();
        BillList list = view.getControl("billlistap");
        List<String> keys = list.getColumns().stream().map(c -> c.getListFieldKey()).collect(Collectors.toList());
        // The product dimension appears under the key show1, while show2 and the business model
        // name column are absent. The key list is passed as the failure message.
        assertTrue(keys.contains("show1") && !keys.contains("show2") && !keys.contains("bussmodel.name"), keys.toString());
        List<List<Object>> rows = list.getShownRows();
        assertEquals(2, rows.size(), rows.toString());
        int account = keys.indexOf("showaccount");
        int product = keys.indexOf("show1");
        int org = keys.indexOf("showorgrange");
        // Rows are found by the rule number in column 0 rather than by position, because the list
        // order is not fixed here. get() throws if either rule is missing.
        List<Object> r01 = rows.stream().filter(r -> "R01".equals(r.get(0))).findFirst().get();
        List<Object> r02 = rows.stream().filter(r -> "R02".equals(r.get(0))).findFirst().get();
        assertEquals(List.of("Revenue,Tax", "Phone", "Head office"), List.of(r01.get(account), r01.get(product), r01.get(org)));
        assertEquals("Revenue,Cost,Rent", r02.get(account));
        assertEquals("Phone,Tablet", r02.get(product));
    }

    @Test
    void allotsAnOrganisationOnlyWhereNoOtherRuleControlsTheSameMembersThere() {
        FormView view = open();
        // Selecting both rows and allotting does not open a picker. Instead it reports the members
        // that the two rules share, one notification per account.
        FormRuntime.selectRows(view, "billlistap", 0, 1);
        FormRuntime.itemClick(view, "toolbarap", "barallot");
        // only the account that both rules control with the same members: Tax, Cost and Rent are each in one rule
        assertTrue(view.getNotifications().stream().anyMatch(n -> n.endsWith("科目：Revenue")), view.getNotifications().toString());

        // R02's row index is derived because the order isn't fixed: if row 0 starts with R02 the
        // index is 0, otherwise 1.
        int r02 = ((BillList) view.getControl("billlistap")).getShownRows().get(0).get(0).equals("R02") ? 0 : 1;
        FormRuntime.selectRows(view, "billlistap", r02);
        FormRuntime.itemClick(view, "toolbarap", "barallot");
        FormRuntime.closeChild(view, "orgSelect", orgs(101L, "Head office"));
        // Head office is refused for R02 because R01 already controls the same members there. As a
        // result, nothing is stored for rule 210.
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("“R02”与“R01”")), view.getMessages().toString());
        assertEquals(Set.of(), allotted(210L));

        // A second attempt with Branch (id 102) succeeds. Exactly {102} is stored for rule 210,
        // and a success notification is raised.
        FormRuntime.itemClick(view, "toolbarap", "barallot");
        FormRuntime.closeChild(view, "orgSelect", orgs(102L, "Branch"));
        assertEquals(Set.of(102L), allotted(210L));
        assertTrue(view.getNotifications().contains("success: 分配成功"), view.getNotifications().toString());
    }
}
