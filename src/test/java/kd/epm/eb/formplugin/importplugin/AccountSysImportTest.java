/*
 * Exercises eb_accountsysimport. Accounts on the left tree are moved under the focused node of the
 * right tree, and on confirm they are saved as account members of model 10. The first test moves
 * 402 with its children under 100, then moves everything, and checks the saved parents, long
 * numbers, dataset, account type and metric entry. The second test checks that only nodes added in
 * this session can move back, and that moving one back clears its grey mark on the left. members()
 * reloads the saved members after confirm.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AccountSysImportTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("importplugin/accounts.json");
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_accountsysimport");
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("dimensionId", 11L);
        // datasetId goes in as the string "500", yet each new member stores it as the long 500.
        parameter.setCustomParam("datasetId", "500");
        return (FormView) FormRuntime.open(parameter);
    }

    /**
     * Loads model 10's account members keyed by number. Collectors.toMap throws if two members
     * share a number.
     */
    private static Map<String, DynamicObject> members() {
        return java.util.Arrays.stream(BusinessDataServiceHelper.load("epm_accountmembertree",
                "id,number,parent,longnumber,level,dataset,accounttype,entryentity", new QFilter("model", "=", 10L).toArray()))
                .collect(Collectors.toMap(m -> m.getString("number"), m -> m));
    }

    @Test
    void movedAccountsAreSavedAsMembersUnderTheFocusedMember() {
        FormView view = open();
        TreeView left = view.getControl("treeleft");
        assertNotNull(left.findNode("type310"), "account types head the left tree");
        // The grey colour marks a left node that is already a member. The second test shows the
        // mark is set on move and cleared on move back.
        assertEquals("#999999", left.findNode("401").getColor(), "an account already a member is marked");

        // With allchildren on, moving 402 also takes its child, as the child count checked below
        // shows.
        FormRuntime.setValue(view, "allchildren", true);
        FormRuntime.treeNodeClick(view, "treeleft", "402");
        FormRuntime.treeNodeClick(view, "treeright", "100");
        FormRuntime.click(view, "selectgoright");
        TreeNode moved = ((TreeView) view.getControl("treeright")).findNode("402");
        // The long number may sit on the node itself or in its data map. Either way it is the
        // focused member's chain followed by the account number.
        assertEquals("Account!1002", moved.getLongNumber() == null ? ((Map<?, ?>) moved.getData()).get("longnumber") : moved.getLongNumber());
        assertEquals(1, moved.getChildren().size(), "the account moves with its children");

        FormRuntime.click(view, "allgoright");
        // Moving all reports the existing and illegal numbers together in a single message.
        assertEquals(1, view.getMessages().size(), "existing and illegal numbers are told: " + view.getMessages());

        FormRuntime.click(view, "baritemconfirm");
        // Two members were seeded and five remain, so three were saved (1002, 100201 and 6001),
        // and the notice must mention 3.
        assertTrue(view.getNotifications().stream().anyMatch(n -> n.contains("3")), view.getNotifications().toString());
        Map<String, DynamicObject> members = members();
        assertEquals(100L, members.get("1002").getLong("parent"));
        // 100201's parent is the id that the new 1002 received, not the id of the left-tree node.
        assertEquals(members.get("1002").getLong("id"), members.get("100201").getLong("parent"));
        assertEquals("Account!1002!100201", members.get("100201").getString("longnumber"));
        assertEquals(100L, members.get("6001").getLong("parent"));
        assertEquals(500L, members.get("6001").getLong("dataset"));
        assertEquals("50", members.get("6001").getString("accounttype"));
        // The account moved by allgoright also gets a metric entry, here metric 200.
        assertEquals(200L, members.get("6001").getDynamicObjectCollection("entryentity").get(0).getLong("metric"));
        assertEquals(5, members.size(), "the illegal number is left out");
    }

    @Test
    void onlyNewNodesMoveBack() {
        FormView view = open();
        FormRuntime.treeNodeClick(view, "treeright", "101");
        FormRuntime.click(view, "selectback");
        // Node 101 is already saved, so moving it back is skipped and a notice says so.
        assertTrue(view.getNotifications().get(0).contains("已经跳过已保存的科目"), view.getNotifications().toString());

        FormRuntime.treeNodeClick(view, "treeleft", "404");
        FormRuntime.treeNodeClick(view, "treeright", "100");
        FormRuntime.click(view, "selectgoright");
        TreeView left = view.getControl("treeleft");
        assertEquals("#999999", left.findNode("404").getColor());
        FormRuntime.treeNodeClick(view, "treeright", "404");
        FormRuntime.click(view, "selectback");
        assertNull(((TreeView) view.getControl("treeright")).findNode("404"));
        assertNull(left.findNode("404").getColor(), "the account is free to move again");
        FormRuntime.click(view, "baritemconfirm");
        // Since 404 was moved back before confirm, only the two seeded members remain.
        assertEquals(2, members().size(), "nothing new to save");
    }
}
