/*
 * Runs ReportExportConsumer.doExport synchronously on a task built by ExportLogService, then reads
 * the written workbook back from the temp file cache by the record's url. The public static
 * request and readSheet helpers are shared by the other export tests, so changing their defaults
 * changes what those tests expect. Traced layout: rows 0 and 1 hold the page dimension name and
 * member, row 2 holds the metric header, and account rows with their values start at row 3.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * Template T01 lists Account A01 and its children down the rows and the Money metric across; the cube holds
 * E0101 (华东公司) A0101 = 100 and A0102 = 30 for FY2026, V1, Budget.
 */
public class ReportExportConsumerTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/export.json");
    }

    /**
     * Every request uses template 60, ProcessTypeEnum.REPORT and ReportExportTypeEnum.EXPORT_DATA.
     * Callers vary only the report process, the entity and the sheet name, and may override fields
     * afterwards, as the fixed-report test does with the template.
     */
    public static ReportExportDataRequest request(long reportProcessId, long entityId, String sheetName) {
        ReportExportDataRequest request = new ReportExportDataRequest(60L, entityId, 0L, reportProcessId, 0L,
                ProcessTypeEnum.REPORT, 10L, false, true, null, "income", sheetName, ReportExportTypeEnum.EXPORT_DATA, true);
        request.setShowDimName(true);
        return request;
    }

    /**
     * XSSFWorkbook reads the whole stream in its constructor, so the sheet stays usable after the
     * stream is closed. getSheet returns null when the workbook has no sheet with that name.
     */
    public static Sheet readSheet(String url, String sheetName) throws Exception {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new XSSFWorkbook(in).getSheet(sheetName);
        }
    }

    @Test
    void aFixedReportKeepsItsTitleRowsWhereThePageDimensionsGo() throws Exception {
        ReportExportDataRequest fixed = request(70L, 1003L, "收入固定表");
        // Template 64 replaces 60. The expected rows 0 to 3 match the plain export, so the fixed
        // layout keeps its title rows where the page dimensions go.
        fixed.setTemplateId(64L);
        ReportExportTaskRequest taskRequest = ExportLogService.getInstance().createReportExportTaskRequest(List.of(fixed), 1800);

        new ReportExportConsumer(taskRequest).doExport();

        Sheet sheet = readSheet(BusinessDataServiceHelper.loadSingle(taskRequest.getExportLogId(), "eb_exportfilelist").getString("url"), "收入固定表");
        assertEquals("期间", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("2026年", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("金额", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals(130, sheet.getRow(3).getCell(1).getNumericCellValue(), 0.001);
    }

    @Test
    void exportWritesTheReportIntoAnExcelFileAndEndsTheExportRecord() throws Exception {
        ReportExportTaskRequest taskRequest = ExportLogService.getInstance()
                .createReportExportTaskRequest(List.of(request(70L, 1003L, "收入表")), 1800);

        new ReportExportConsumer(taskRequest).doExport();

        DynamicObject log = BusinessDataServiceHelper.loadSingle(taskRequest.getExportLogId(), "eb_exportfilelist");
        // Status "1" is what a finished doExport leaves on the record.
        assertEquals("1", log.getString("status"));
        Sheet sheet = readSheet(log.getString("url"), "收入表");
        assertNotNull(sheet);
        assertEquals("期间", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("2026年", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("金额", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("收入", sheet.getRow(3).getCell(0).getStringCellValue());
        // Worked numbers: row 3 is the parent 收入 at 130, which is the sum of the children in row 4
        // (A0101 = 100) and row 5 (A0102 = 30).
        assertEquals(130, sheet.getRow(3).getCell(1).getNumericCellValue(), 0.001);
        assertEquals(100, sheet.getRow(4).getCell(1).getNumericCellValue(), 0.001);
        assertEquals(30, sheet.getRow(5).getCell(1).getNumericCellValue(), 0.001);
    }
}
