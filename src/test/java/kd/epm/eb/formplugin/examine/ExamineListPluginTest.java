/*
 * Opens eb_examinelist on seeded examine data and checks its group tree, its rule list, enabling
 * and subgroup deletion. The first test reads the two group names and clicks group 30. It then
 * checks the first row's code and formula text, and expects enabling row 0 to fail with a message
 * naming EX03. Enabling row 1 must set record 42's status to "1" and post a success notice. The
 * second test loads extra subgroups, deletes node 33 after a Yes confirmation, and checks that
 * group 30 is still not a leaf.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ExamineListPluginTest {

    @Test
    void listsAGroupsExaminesWithMemberNamesAndEnablesOnlyNonOverlappingOnes() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/examine.json");
        // User 1 is set before the form opens, and the same setup repeats in the second test.
        RequestContext.get().setCurrUserId(1L);
        FormView view = (FormView) FormRuntime.open("eb_examinelist");
        assertTrue(QueryServiceHelper.exists("eb_examinecategory", new QFilter("code", "=", "SYS_default").toArray()));
        // The names are mapped to strings and sorted before the compare, so the check holds
        // whatever order the two group rows come in.
        assertEquals(List.of("Profit checks", "默认勾稽关系组"), List.of(view.getModel().getValue("examinegroupname", 0),
                view.getModel().getValue("examinegroupname", 1)).stream().map(String::valueOf).sorted().collect(Collectors.toList()));

        FormRuntime.treeNodeClick(view, "examinegrouptree", "30");
        List<List<Object>> rows = ((BillList) view.getControl("billlistap")).getShownRows();
        assertEquals("EX01", rows.get(0).get(0));
        // The formula text shows members in brackets, with a second dimension's member written
        // after a comma and a dot.
        assertEquals("[Revenue] >= [Cost,Entity.Head office]", rows.get(0).get(2));

        FormRuntime.selectRows(view, "billlistap", 0);
        // Enabling row 0 must throw, and the message naming EX03 shows which existing rule caused
        // the refusal.
        KDBizException overlap = assertThrows(KDBizException.class, () -> FormRuntime.itemClick(view, "toolbarap", "barenable"));
        assertTrue(overlap.getMessage().contains("EX03"), overlap.getMessage());

        FormRuntime.selectRows(view, "billlistap", 1);
        FormRuntime.itemClick(view, "toolbarap", "barenable");
        // Status "1" on record 42 is read from the store, so the enable is checked as saved and
        // not only as shown.
        assertEquals("1", QueryServiceHelper.queryOne("eb_examine", "status", new QFilter("id", "=", 42L).toArray()).getString("status"));
        assertTrue(view.getNotifications().contains("success: 启用成功。"), view.getNotifications().toString());
    }

    @Test
    void deletingOneOfTwoSubgroupsLeavesTheParentAGroupWithChildren() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/examine.json");
        // The subgroup seed is layered on top of the base examine seed and needs it loaded first.
        EntityStore.loadSeedResource("control/examine-subgroups.json");
        RequestContext.get().setCurrUserId(1L);
        FormView view = (FormView) FormRuntime.open("eb_examinelist");
        FormRuntime.treeNodeClick(view, "examinegrouptree", "33");
        FormRuntime.click(view, "btndelete");
        // Deletion goes through the confirmTreeNode callback, and only the Yes answer lets it run.
        FormRuntime.confirm(view, "confirmDeleteTreeNode", MessageBoxResult.Yes);
        assertTrue(view.getNotifications().contains("success: 删除成功。"), view.getNotifications().toString());
        // After 33 is deleted, group 30 still has a subgroup, so its isleaf flag must remain
        // false.
        assertEquals(false, QueryServiceHelper.queryOne("eb_examinecategory", "isleaf", new QFilter("id", "=", 30L).toArray()).getBoolean("isleaf"));
    }
}
