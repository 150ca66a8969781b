/*
 * Checks the process list opened for task package 800 under a target status. The list is filled
 * from seeded tasks and processes and is filtered by that status. It can be exported to an Excel
 * file through the temp file cache. A remind action sends the executors of the selected rows to
 * the message form as JSON. Every test opens a fresh runtime through the shared helper, so no
 * state carries between tests.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class BgTaskMontorProcessPluginTest {

    @Test
    void listsTheProcessesOfThePackageWithTheirReportStatusAndExportsThem() throws Exception {
        // "ALL" keeps every process of the package, giving three rows in store order.
        FormView view = open("ALL");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals("Operating plan|Company 1|Income statement|4|Alice", row(rows.get(0)));
        assertEquals("Operating plan|Company 2|Income statement|1|Bob", row(rows.get(1)));
        assertEquals("Capex plan|Company 1|Capex|2|Alice", row(rows.get(2)));
        // Watchers come in their own base data collection, separate from executors, so row 0 has
        // Alice executing and Bob watching.
        assertEquals("Bob", rows.get(0).getDynamicObjectCollection("watchers").get(0).getDynamicObject("fbasedataid").getString("name"));

        // Export does not return the file; it queues a client download action whose param is the
        // temp cache key of the workbook.
        FormRuntime.itemClick(view, "advcontoolbarap", "exportdata");
        Map<String, Object> download = view.getService(IClientViewProxy.class).getActions().get(0);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) download.get("param"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            // 4 sheet rows are a header plus the 3 listed processes.
            assertEquals(4, book.getSheetAt(0).getLastRowNum() + 1);
        }
    }

    @Test
    void keepsOnlyTheProcessesOfTheTargetStatus() {
        // Under NOSTART only the Company 2 process remains, the one whose state is 1.
        DynamicObjectCollection rows = open("NOSTART").getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("Operating plan|Company 2|Income statement|1|Bob", row(rows.get(0)));

        // Under OVERDUE two processes remain, and the Capex plan comes second.
        rows = open("OVERDUE").getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Capex plan|Company 1|Capex|2|Alice", row(rows.get(1)));
    }

    @Test
    void remindsTheExecutorsOfTheSelectedRows() {
        FormView view = open("ALL");

        // Reminding with no row selected only raises a tip and opens no form.
        FormRuntime.click(view, "remind");
        assertEquals("tip: 请选择要操作的行。", view.getNotifications().get(0));

        FormRuntime.selectRows(view, "entryentity", 1);
        FormRuntime.click(view, "remind");
        // The message form receives its recipients as a JSON array in parentParamsValues, with one
        // map per selected row.
        FormShowParameter message = view.getShownForms().get(0);
        assertEquals("eb_taskmessage_send", message.getFormId());
        Map<?, ?> param = JSON.parseArray((String) message.getCustomParam("parentParamsValues"), Map.class).get(0);
        // The receiver is passed as a string id, not a name.
        assertEquals("8", param.get("receiver"));
        assertEquals("Operating plan", param.get("taskname"));
        assertEquals("FY 2026", param.get("year.name"));
    }

    /**
     * Resets the runtime and reseeds on every call, so one test can open several lists under
     * different statuses.
     */
    private static FormView open(String status) {
        FormRuntime.reset();
        EntityStore.loadSeedResource("task/tasks.json");
        EntityStore.loadSeedResource("task/processes.sql");
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_monitortaskprocess");
        parameter.setCustomParam("modelId", "10");
        parameter.setCustomParam("bizModelId", "40");
        // The filter is JSON naming package 800 and the status to keep.
        parameter.setCustomParam("taskProcessFilter", "{\"taskPackageIds\":[800],\"targetStatus\":\"" + status + "\"}");
        return (FormView) FormRuntime.open(parameter);
    }

    /**
     * Joins five fields of a row with "|" and takes only the first executor; a row without
     * executors fails with an index error.
     */
    private static String row(DynamicObject row) {
        DynamicObjectCollection executors = row.getDynamicObjectCollection("executors");
        return row.getString("taskname") + "|" + row.getString("orgname") + "|" + row.getString("templatename") + "|"
                + row.getString("state") + "|" + executors.get(0).getDynamicObject("fbasedataid").getString("name");
    }
}
