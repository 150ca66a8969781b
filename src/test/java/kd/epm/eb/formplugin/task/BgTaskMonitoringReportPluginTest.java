/*
 * Opens the task monitoring report in two ways. First it opens the report with no licence and
 * expects it to close with a tip. Then it opens the report behind the licence check and expects
 * the model to be chosen, a task package to be picked through the scheme selector and a search to
 * be run. The org tab and task tab rows are flattened into strings in the order of the helper's
 * property lists and compared whole. A hyperlink on a count cell must open the process list with
 * the matching processes.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.preprogress.BgTaskMonitoringReportHelper;
import kd.epm.eb.formplugin.BehindLicence;

class BgTaskMonitoringReportPluginTest {

    @Test
    void theMonitoringReportStaysClosedWithoutALicence() {
        // Seeds tasks only; no licence is granted, which is what makes the open fail.
        FormRuntime.reset();
        EntityStore.loadSeedResource("task/tasks.json");
        // The report reads data for the current user, so user 1 must be set before opening.
        RequestContext.get().setCurrUserId(1L);

        FormView view = (FormView) FormRuntime.open("eb_bgtaskmonitoringreport");

        assertTrue(view.isClosed());
        // The tip names the app and the form whose licence is missing.
        assertEquals("tip: No licence for bgm/eb_bgtaskmonitoringreport.", view.getNotifications().get(0));
    }

    /** Behind the licence check, for a user who never chose a model: the model and task package picked, then queried. */
    @Test
    void bothTabsCountTheProcessesOfThePackageAndACountCellOpensItsProcesses() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("task/tasks.json");
        // Processes and monitor data are seeded from both JSON and SQL resources, because the
        // counts are read from them.
        EntityStore.loadSeedResource("task/processes.sql");
        EntityStore.loadSeedResource("task/monitor.json");
        EntityStore.loadSeedResource("task/monitor.sql");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_bgtaskmonitoringreport");
        IFormView view = BehindLicence.open(parameter);
        // The model must be set before the package selector can list packages of that model.
        FormRuntime.setValue(view, "filterf7_model", 10L);
        FormRuntime.click(view, "filterf7_taskscheme");
        IFormView schemes = FormRuntime.child(view, "eb_taskscheme_f7");
        // Clicking period 501 narrows the selector to its one package, which the first row then
        // picks.
        FormRuntime.treeNodeClick(schemes, "periodtree", "501");
        FormRuntime.selectRows(schemes, "entryentity", 0);
        FormRuntime.click(schemes, "btn_ok");
        // Searching with no extra filter builds both tabs from the chosen model and package.
        FormRuntime.search(view, "reportfilterap", null);

        // The first row totals the two company rows beneath it, column by column.
        assertEquals("[Entity 3 1 1 0 0 1 2 0 33.34%, Company 1 2 0 1 0 0 1 1 0 50.00%, Company 2 1 1 0 0 0 0 1 0 0.00%]",
                rows(view, "orgtreeentryentity").toString());
        // Row 1 is Company 1, whose "all" count of 2 must equal the rows of the process list that
        // opens.
        FormRuntime.hyperLinkClick(view, "orgtreeentryentity", "all", 1);
        assertEquals(2, FormRuntime.child(view, "eb_monitortaskprocess").getModel().getEntryRowCount("entryentity"));

        // Switching tabs shows the task tree, where each company is followed by its task rows.
        FormRuntime.tabSelect(view, "tabap", "tasktabpage");
        assertEquals("[Budget 2026 3 1 1 0 0 1 2 0 33.34%, Company 1 2 0 1 0 0 1 1 0 50.00%, Operating plan 1 0 0 0 0 1 0 0 100.00%, "
                + "Capex plan 1 0 1 0 0 0 1 0 0.00%, Company 2 1 1 0 0 0 0 1 0 0.00%, Operating plan 1 1 0 0 0 0 1 0 0.00%]",
                rows(view, "tasktreeentryentity").toString());
        // Row 4 is Company 2; its "nostart1" cell must open exactly the not-started Operating plan
        // process.
        FormRuntime.hyperLinkClick(view, "tasktreeentryentity", "nostart1", 4);
        DynamicObject process = FormRuntime.child(view, "eb_monitortaskprocess").getModel().getEntryEntity("entryentity").get(0);
        assertEquals("Operating plan Company 2 1", process.getString("taskname") + " " + process.getString("orgname") + " "
                + process.getString("state"));
    }

    /**
     * Picks the column order by the entry name prefix, and joins each row's values with spaces;
     * String.valueOf turns a missing value into "null".
     */
    private static List<String> rows(IFormView view, String entry) {
        List<String> keys = entry.startsWith("org") ? BgTaskMonitoringReportHelper.org_propertyList
                : BgTaskMonitoringReportHelper.task_propertyList;
        return view.getModel().getEntryEntity(entry).stream()
                .map(row -> keys.stream().map(key -> String.valueOf(row.get(key))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }
}
