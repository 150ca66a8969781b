/*
 * Runs the export file list form of model 10 through its download, cancel and delete toolbar
 * items, then checks the messages the view shows and the stored eb_exportfilelist records. setUp
 * builds two records through ExportLogService. It runs the first to the end with
 * ReportExportConsumer so that it has a file url, and it never runs the second. Each test opens
 * the form, selects a row by primary key, clicks an item and reads the record back. The url is
 * read only after doExport has returned, because the record gets its url from that run.
 */
package kd.epm.eb.formplugin.report.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumerTest;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * The export file list of model 10 with one finished export of the 华东 report and one export still queued.
 */
class ExportFileListPluginTest {

    /**
     * Primary key of the export record that doExport completed in setUp; select matches it against
     * the list's primary key values.
     */
    private Long finished;
    private Long queued;
    /**
     * Temp file cache key of the finished export's file, used to check the download message and
     * that delete removes the file.
     */
    private String url;

    @BeforeEach
    void setUp() {
        // Resetting the runtime and reloading the seed before any record is made gives each test
        // its own pair of records and its own url.
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/export.json");
        ReportExportTaskRequest done = ExportLogService.getInstance()
                .createReportExportTaskRequest(List.of(ReportExportConsumerTest.request(70L, 1003L, "华东")), 1800);
        // doExport runs synchronously here, so the record already holds its url when it is loaded
        // on the next lines.
        new ReportExportConsumer(done).doExport();
        finished = done.getExportLogId();
        url = BusinessDataServiceHelper.loadSingle(finished, "eb_exportfilelist").getString("url");
        // Built the same way as the first record but never handed to a consumer, so only this
        // record is in a state that cancel accepts.
        queued = ExportLogService.getInstance()
                .createReportExportTaskRequest(List.of(ReportExportConsumerTest.request(71L, 1004L, "华南")), 1800).getExportLogId();
    }

    private IFormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_exportfilelist");
        parameter.setCustomParam("model", 10L);
        return FormRuntime.open(parameter);
    }

    /**
     * The list gives its keys as Object, so each key goes through toString and Long.valueOf before
     * comparing with id. If no key matches, selectRows is never called. If several match, each one
     * is selected in turn.
     */
    private static void select(IFormView view, Long id) {
        BillList list = view.getControl("billlistap");
        Object[] keys = list.getCurrentListAllRowCollection().getPrimaryKeyValues();
        for (int i = 0; i < keys.length; i++) {
            if (id.equals(Long.valueOf(keys[i].toString()))) {
                FormRuntime.selectRows(view, "billlistap", i);
            }
        }
    }

    @Test
    void downloadDeleteAndCancelExports() {
        IFormView view = open();
        select(view, finished);
        // One download click sends the stored url to the client and leaves downloadcount at 1.
        FormRuntime.itemClick(view, "toolbarap", "bar_download");
        assertTrue(FormRuntime.describe(view).contains("client download " + url));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(finished, "eb_exportfilelist").getInt("downloadcount"));

        // Cancelling the unrun record shows the cancelled message and stores status "4". After
        // that, judgeExportCancel throws KDEpmExportCancelException for the same id.
        select(view, queued);
        FormRuntime.itemClick(view, "toolbarap", "btn_cancelexport");
        assertTrue(FormRuntime.describe(view).contains("导出已取消。"));
        assertEquals("4", BusinessDataServiceHelper.loadSingle(queued, "eb_exportfilelist").getString("status"));
        assertThrows(KDEpmExportCancelException.class, () -> ExportExceptionHelper.getInstance().judgeExportCancel(queued));

        select(view, finished);
        // Delete acts only after the delete_comfirm box is answered Yes. The record is then gone,
        // and the url no longer exists in the temp file cache, so the file is removed along with
        // the record.
        FormRuntime.itemClick(view, "toolbarap", "bar_delete");
        FormRuntime.confirm(view, "delete_comfirm", MessageBoxResult.Yes);
        assertTrue(FormRuntime.describe(view).contains("删除成功。"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(finished, "eb_exportfilelist"));
        assertFalse(CacheFactory.getCommonCacheFactory().getTempFileCache().exists(url));
    }

    @Test
    void onlyQueuedOrRunningExportsAreCancelledAndNothingIsDeletedWithoutASelection() {
        IFormView view = open();
        select(view, finished);
        // The finished record is neither running nor queued, so cancel stops with a prompt that
        // names those two states.
        FormRuntime.itemClick(view, "toolbarap", "btn_cancelexport");
        assertTrue(FormRuntime.describe(view).contains("请选择状态为“正在导出”或“排队中”的导出记录。"));

        ((BillList) view.getControl("billlistap")).clearSelection();
        // With the selection cleared, delete stops at the prompt asking for data rows.
        FormRuntime.itemClick(view, "toolbarap", "bar_delete");
        assertTrue(FormRuntime.describe(view).contains("请选择数据行。"));
    }
}
