/*
 * Opens the task package selector for model 10 with package 801 already selected, then checks two
 * things. The period tree filters the package grid, and confirming returns the picked package as a
 * list of maps. Packages from different periods are refused together.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class BgTaskSchemeF7PluginTest {
    /**
     * Set anew before each test by open().
     */
    private FormView view;

    @BeforeEach
    void open() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("task/tasks.json");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_taskscheme_f7");
        parameter.setCustomParam("model", 10L);
        // Preselected ids are passed as a string; 801 turns out to be grid row 1.
        parameter.setCustomParam("selectIds", "801");
        view = (FormView) FormRuntime.open(parameter);
    }

    @Test
    void picksATaskOfThePeriodClicked() {
        // The tree is rooted at node 500, with two period nodes under it.
        TreeNode root = ((TreeView) view.getControl("periodtree")).getRoots().get(0);
        assertEquals("500", root.getId());
        assertEquals(2, root.getChildren().size());
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertArrayEquals(new int[]{1}, ((EntryGrid) view.getControl("entryentity")).getSelectRows());

        // Clicking period 501 reloads the grid with only that period's package.
        FormRuntime.treeNodeClick(view, "periodtree", "501");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        FormRuntime.selectRows(view, "entryentity", 0);
        FormRuntime.click(view, "btn_ok");

        // Return data is a list with one map per picked package.
        Map<?, ?> picked = (Map<?, ?>) ((List<?>) view.getReturnData()).get(0);
        assertEquals(800L, picked.get("id"));
        assertEquals("FY 2026", picked.get("budgetperiod"));
        // The unique key joins the ids of the package's settings with "_" and ends with its period
        // 501.
        assertEquals("40_30_503_502_501", picked.get("unique_key"));
        assertTrue(view.isClosed());
    }

    @Test
    void tasksOfDifferentPeriodsCannotBePickedTogether() {
        // Rows 0 and 1 belong to different periods, so confirming is refused with a tip and the
        // dialog stays open.
        FormRuntime.selectRows(view, "entryentity", 0, 1);
        FormRuntime.click(view, "btn_ok");

        assertEquals("tip: 请选择相同业务模型、组织视图、数据类型、版本、预算期间的任务或方案。", view.getNotifications().get(0));
    }
}
