/*
 * Checks ExportLogService on a two-report export record made in setUp. continueExport resumes a
 * stopped export from the remaining requests stored in the record's message. cancelExportLogs
 * refuses a record whose status is not a running or queued one. The tests edit the stored record
 * by hand and save it with SaveServiceHelper before they call the service.
 */
package kd.epm.eb.formplugin.report.excel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumerTest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

class ExportLogServiceTest {

    /**
     * Holds the two-report task for 华东 and 华南. Its export log id is the record both tests edit.
     */
    private ReportExportTaskRequest task;

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/export.json");
        task = ExportLogService.getInstance().createReportExportTaskRequest(
                List.of(ReportExportConsumerTest.request(70L, 1003L, "华东"), ReportExportConsumerTest.request(71L, 1004L, "华南")), 1800);
    }

    @Test
    void aTimedOutExportContinuesWithItsRemainingReportsUnderTheSameRecord() {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(task.getExportLogId(), "eb_exportfilelist");
        // Builds the state continueExport reads back: a task holding only the second request, with
        // 1 of 2 reports done, serialized into message under status "8".
        ReportExportTaskRequest rest = new ReportExportTaskRequest(10L, task.getExportLogId(), List.of(task.getExportDataRequests().get(1)));
        rest.setTotalOriginalCount(2);
        rest.setAlreadyCompletedCount(1);
        log.set("status", "8");
        log.set("message", SerializationUtils.toJsonString(rest));
        SaveServiceHelper.update(log);

        // The resumed task keeps the same export log id, carries the continue flag and starts with
        // the 华南 request.
        ReportExportTaskRequest continued = ExportLogService.getInstance().continueExport(task.getExportLogId(), 900_000L, POIExportCallerEnum.REPORT);

        assertTrue(continued.isContinueExport());
        assertEquals(task.getExportLogId(), continued.getExportLogId());
        assertEquals("华南", continued.getExportDataRequests().get(0).getSheetName());
        DynamicObject reset = BusinessDataServiceHelper.loadSingle(task.getExportLogId(), "eb_exportfilelist");
        assertEquals("6", reset.getString("status"));
        // Progress is derived from the stored counts: 1 completed of 2 total gives "50%". The
        // status is now "6".
        assertEquals("50%", reset.getString("progress"));
        // A second call on the same record returns null, so a stopped export is resumed once.
        assertNull(ExportLogService.getInstance().continueExport(task.getExportLogId(), 900_000L, POIExportCallerEnum.REPORT));
    }

    @Test
    void onlyQueuedOrRunningExportsCanBeCancelled() {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(task.getExportLogId(), "eb_exportfilelist");
        // Status "1" is the value a finished export leaves, and cancelExportLogs throws
        // KDBizException on it.
        log.set("status", "1");
        SaveServiceHelper.update(log);
        assertThrows(KDBizException.class, () -> ExportLogService.getInstance().cancelExportLogs(Set.of(task.getExportLogId())));
    }
}
