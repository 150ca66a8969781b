/*
 * Calls ReportExportService through DispatchServiceHelper, the same way the export pages reach it.
 * Each test checks the distributed task the service returns, its sub-tasks in TaskService, the
 * eb_exportfilelist record and the file behind the record's url. ExportLogService creates the
 * export record before the call, so getExportLogId can be read from the request afterwards. The
 * task status is read right after the call returns and is expected to be COMPLETED, so the whole
 * export has run by then.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumerTest;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * The export service splits a task into one sub-task a report, runs them and merges their sheets into one file.
 */
class ReportExportServiceTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/export.json");
    }

    /** The export service as the report export pages reach it, through the service dispatch. */
    private static Long export(ReportExportTaskRequest taskRequest) {
        // The dispatched method returns the task id as an Object, and the cast assumes it is a
        // Long.
        return (Long) DispatchServiceHelper.invokeBizService("epm", "eb", "ReportExportService", "export", taskRequest);
    }

    @Test
    void eachReportIsExportedBySubTaskAndTheSheetsAreMerged() throws Exception {
        // Two requests, for reports 70 (华东) and 71 (华南), are expected to give two sub-tasks and
        // two sheets in one workbook.
        ReportExportTaskRequest taskRequest = ExportLogService.getInstance().createReportExportTaskRequest(List.of(
                ReportExportConsumerTest.request(70L, 1003L, "华东"), ReportExportConsumerTest.request(71L, 1004L, "华南")), 1800);

        Long taskId = export(taskRequest);

        assertEquals(TaskStatus.COMPLETED, TaskService.getInstance().queryTask(taskId).getStatus());
        assertEquals(2, TaskService.getInstance().querySubTasks(taskId).size());
        DynamicObject log = BusinessDataServiceHelper.loadSingle(taskRequest.getExportLogId(), "eb_exportfilelist");
        // The status is "1", the same value a single consumer run leaves on a finished record.
        assertEquals("1", log.getString("status"));
        Sheet east = ReportExportConsumerTest.readSheet(log.getString("url"), "华东");
        Sheet south = ReportExportConsumerTest.readSheet(log.getString("url"), "华南");
        assertNotNull(east);
        // Row 3 of the 华东 sheet is the parent account total, 130 = 100 + 30 from the cube values
        // described in ReportExportConsumerTest.
        assertEquals(130, east.getRow(3).getCell(1).getNumericCellValue(), 0.001);
        assertEquals(50, south.getRow(4).getCell(1).getNumericCellValue(), 0.001);
    }

    @Test
    void exportByOrganisationZipsOneFileAnOrganisationOfTheScheme() throws Exception {
        // The scheme seed is loaded on top of the export seed so that scheme 80 has organisations
        // to export.
        EntityStore.loadSeedResource("report/scheme.sql");
        // This request carries template id 0 and an empty sheet name. The only template named is
        // 60, in the by-organisation template set, and the organisation range is ALL.
        ReportExportDataRequest request = ReportExportConsumerTest.request(0L, 1002L, "");
        request.setExportTypeEnum(ReportExportTypeEnum.EXPORT_BY_ORG);
        request.setExportByOrgRange(RangeEnum.ALL);
        request.setExportByOrgTemplateIdSet(java.util.Set.of(60L));
        request.setSchemeId(80L);
        request.setPeriodId(3002L);
        request.setVersionId(4002L);
        request.setDataTypeId(5002L);
        ReportExportTaskRequest taskRequest = ExportLogService.getInstance().createReportExportTaskRequest(List.of(request), 1800);

        Long taskId = export(taskRequest);

        // Two sub-tasks come from the scheme, and the file at the url is expected to be a zip with
        // two entries.
        assertEquals(2, TaskService.getInstance().querySubTasks(taskId).size());
        DynamicObject log = BusinessDataServiceHelper.loadSingle(taskRequest.getExportLogId(), "eb_exportfilelist");
        assertEquals("1", log.getString("status"));
        java.util.List<String> names = new java.util.ArrayList<>();
        // Only the entry names are collected, and only their count is checked, not their content.
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(kd.bos.cache.CacheFactory.getCommonCacheFactory()
                .getTempFileCache().getInputStream(log.getString("url")))) {
            for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertEquals(2, names.size());
    }

    @Test
    void newBatchExportWritesOneWorkbookAFileName() throws Exception {
        ReportExportDataRequest east = ReportExportConsumerTest.request(70L, 1003L, "华东");
        ReportExportDataRequest south = ReportExportConsumerTest.request(71L, 1004L, "华南");
        // Both requests share the zip name "batch". The new batch flag is set on the task after it
        // is created and before the call, so the service sees it.
        east.setZipName("batch");
        south.setZipName("batch");
        ReportExportTaskRequest taskRequest = ExportLogService.getInstance().createReportExportTaskRequest(List.of(east, south), 1800);
        taskRequest.setNewBatchExport(true);

        Long taskId = export(taskRequest);

        assertEquals(TaskStatus.COMPLETED, TaskService.getInstance().queryTask(taskId).getStatus());
        DynamicObject log = BusinessDataServiceHelper.loadSingle(taskRequest.getExportLogId(), "eb_exportfilelist");
        assertEquals("1", log.getString("status"));
        // The 华南 sheet of the single workbook holds 50 in row 4, which is the same value the
        // merged two-report export gives.
        assertEquals(50, ReportExportConsumerTest.readSheet(log.getString("url"), "华南").getRow(4).getCell(1).getNumericCellValue(), 0.001);
    }
}
