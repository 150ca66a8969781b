/*
 * Exercises the two-tree organisation dialog for control process 500. The left tree holds
 * candidates and the right tree the assigned organisations. btngo and btnallgo move nodes right,
 * btnback moves checked right nodes back, and baritemconfirm stores the right tree and closes the
 * dialog. The seed already assigns 701, and 703 never reaches the right tree, whether picked alone
 * or moved with the whole tree.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class ControlProcessAssignOrgPluginTest {

    /**
     * Reads only the direct children of the right tree's first root, in order, so list comparisons
     * also check the order.
     */
    private static List<String> rightIds(FormView view) {
        return ((TreeView) view.getControl("treeright")).getRoots().get(0).getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static FormView open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("control/assignorg.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_controlprocessassignorg");
        parameter.setCustomParam("settingid", 500L);
        FormView view = (FormView) FormRuntime.open(parameter);
        return view;
    }

    /**
     * Returns the organisation ids stored for process 500 as a set, so order and duplicates are
     * ignored.
     */
    private static Set<Long> assigned() {
        return QueryServiceHelper.query("eb_bgcontrolprocessorg", "org", new QFilter("controlprocess", "=", 500L).toArray())
                .stream().map(row -> row.getLong("org")).collect(Collectors.toSet());
    }

    @Test
    void assignsTheSelectedOrganisationsToTheControlProcess() {
        FormView view = open();
        assertEquals(List.of("701"), rightIds(view));
        TreeNode left = ((TreeView) view.getControl("treeleft")).getRoots().get(0);
        // The third child of the left root is coloured red, the marking given to the organisation
        // that cannot be moved right.
        assertEquals("red", left.getChildren().get(2).getColor());

        FormRuntime.treeNodeClick(view, "treeleft", "702");
        FormRuntime.click(view, "btngo");
        assertEquals(List.of("701", "702"), rightIds(view));
        FormRuntime.treeNodeClick(view, "treeleft", "703");
        FormRuntime.click(view, "btngo");
        // Picking 703 and going right leaves the right tree at [701, 702].
        assertEquals(List.of("701", "702"), rightIds(view));

        FormRuntime.click(view, "baritemconfirm");
        assertEquals(Set.of(701L, 702L), assigned());
        assertTrue(view.isClosed());
    }

    @Test
    void anOrganisationOfTheProcessTakenBackCanBeMovedRightAgain() {
        FormView view = open();
        ((TreeView) view.getControl("treeright")).treeNodeCheck("701", true);
        FormRuntime.click(view, "btnback");
        FormRuntime.treeNodeClick(view, "treeleft", "701");
        FormRuntime.click(view, "btngo");
        FormRuntime.click(view, "baritemconfirm");
        assertEquals(Set.of(701L), assigned());
    }

    @Test
    void movingTheWholeTreeLeavesOutAnOrganisationOfAnotherProcess() {
        FormView view = open();
        // Moving the whole tree adds 702 after the already assigned 701 and leaves out 703.
        FormRuntime.click(view, "btnallgo");
        assertEquals(List.of("701", "702"), rightIds(view));
        FormRuntime.click(view, "baritemconfirm");
        assertEquals(Set.of(701L, 702L), assigned());
    }
}
