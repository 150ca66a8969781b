/*
 * Opens the report-scheme group list form over seeded group data as user 1 and checks the ids of
 * the tree view's root nodes.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class ReportSchemeGroupListPluginTest {

    @Test
    void groupTreeIsOrderedByLongNumber() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("reportscheme/groups.json");
        RequestContext.get().setCurrUserId(1L);
        FormView view = (FormView) FormRuntime.open("eb_rptscheme_grouplist");

        TreeView tree = (TreeView) view.getControl("treeview");
        // The roots' ids are joined with commas in the order getRoots returns them, so a different
        // order, a missing root or an extra root fails the assertion.
        assertEquals("101,102,103,104", tree.getRoots().stream().map(TreeNode::getId).collect(Collectors.joining(",")));
    }
}
