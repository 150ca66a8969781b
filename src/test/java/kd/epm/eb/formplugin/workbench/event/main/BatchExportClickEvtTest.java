/*
 * Exercises batch export and batch import of reports from the workbench main page. openWorkbench
 * sets range period, version and data type by id and clicks organisation node 1003, and the tests
 * then act through toolbar items and the child pages they open. Export results are read back by
 * unzipping the download that the view queued in the temp file cache. Imports are fed temporary
 * xlsx files built with POI. openWorkbench and downloaded are public so the report page test can
 * reuse them.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

/**
 * The workbench main page of model 10 with the range FY2026, V1, Budget and 华东公司 chosen in its organisation
 * tree; the user manages the model, so every report of the tree's organisations may be exported or imported.
 */
public class BatchExportClickEvtTest {

    @BeforeEach
    void setUp() {
        // Both seeds are loaded after the reset; params.json is added only by the test that needs
        // it, before the workbench opens.
        FormRuntime.reset();
        RequestContext.get().setCurrUserId(1L);
        EntityStore.loadSeedResource("report/export.json");
        EntityStore.loadSeedResource("report/manager.json");
    }

    /**
     * The three range fields are set before the tree click, so the report list is loaded for that
     * range; the ids come from the seeds.
     */
    public static IFormView openWorkbench() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_workbenchmain");
        parameter.setCustomParam("model", 10L);
        IFormView view = FormRuntime.open(parameter);
        FormRuntime.setValue(view, "rangeperiod", 3002L);
        FormRuntime.setValue(view, "rangeversion", 4002L);
        FormRuntime.setValue(view, "rangedatatype", 5002L);
        FormRuntime.treeNodeClick(view, "treeviewap", "1003");
        return view;
    }

    /** The workbooks of the zip the view had downloaded, by file name. */
    public static Map<String, XSSFWorkbook> downloaded(IFormView view) throws IOException {
        // The linked map keeps the zip entry order, and an entry with a repeated name replaces the
        // earlier one.
        Map<String, XSSFWorkbook> workbooks = new LinkedHashMap<>();
        // Only download actions are read; their param is the temp file cache key of a zip.
        for (Map<String, Object> action : view.getService(IClientViewProxy.class).getActions()) {
            if ("download".equals(action.get("action"))) {
                try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .getInputStream(String.valueOf(action.get("param"))))) {
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        // readAllBytes on a ZipInputStream reads only the current entry, so each
                        // entry becomes its own workbook.
                        workbooks.put(entry.getName(), new XSSFWorkbook(new ByteArrayInputStream(zip.readAllBytes())));
                    }
                }
            }
        }
        return workbooks;
    }

    @Test
    void theOrganisationsReportIsListedAndItsBatchExportWritesTheWorkbookWithItsValues() throws IOException {
        IFormView view = openWorkbench();
        assertEquals(1, view.getModel().getEntryRowCount("billlist_entity"));
        assertEquals("收入表", view.getModel().getValue("reportname", 0));
        assertEquals("华东公司", view.getModel().getValue("entityname", 0));

        FormRuntime.selectRows(view, "billlist_entity", 0);
        FormRuntime.itemClick(view, "toolbarap", "btn_export_data_batch");
        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        // The export page gets the process ids of both reports, 70 and 71, as a JSON list even
        // though one row is selected, plus the chosen organisation ids as a Base64-serialized set.
        assertEquals(Set.of(70L, 71L), Set.copyOf(SerializationUtils.fromJsonStringToList((String) shown.getCustomParam("allReportProcessId"), Long.class)));
        assertEquals(Set.of(1003L), SerializationUtils.deSerializeFromBase64((String) shown.getCustomParam("selectEntityIds")));

        IFormView export = FormRuntime.child(view, "bgm_reportbatchexport");
        FormRuntime.itemClick(export, "toolbarap", "btn_export");
        // The export writes only after the Yes answer to the exportDataConfirm box.
        FormRuntime.confirm(export, "exportDataConfirm", MessageBoxResult.Yes);
        // The zip holds one workbook per organisation, named after it, whose sheet is named report
        // name, underscore, organisation name.
        Sheet sheet = downloaded(export).get("华东公司.xlsx").getSheet("收入表_华东公司");
        // Zero-based rows 3 and 4 hold the detail values 100 and 30 in column B.
        assertEquals(100.0, sheet.getRow(3).getCell(1).getNumericCellValue());
        assertEquals(30.0, sheet.getRow(4).getCell(1).getNumericCellValue());
    }

    /**
     * Builds a one-sheet xlsx. Numbers become numeric cells and strings text cells, while null
     * leaves the cell uncreated, as in the empty corner above the amount header.
     */
    private static Path workbook(String sheetName, Object[]... rows) throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(sheetName);
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            Object[] cells = rows[r];
            for (int c = 0; c < cells.length; c++) {
                if (cells[c] instanceof Number) {
                    // POI keeps numeric cells as double, so Integer values such as 120 are widened
                    // first.
                    row.createCell(c).setCellValue(((Number) cells[c]).doubleValue());
                } else if (cells[c] != null) {
                    row.createCell(c).setCellValue((String) cells[c]);
                }
            }
        }
        // Each call makes its own temp directory, so several workbooks can share the name 收入.xlsx
        // in one upload.
        Path file = Files.createTempDirectory("import").resolve("收入.xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            workbook.write(out);
        }
        return file;
    }

    /**
     * Opens the import child from the toolbar, uploads every file to its attachment panel and
     * confirms. The import page is returned so its queued downloads can be read.
     */
    private static IFormView importWorkbook(IFormView view, Path... files) {
        FormRuntime.itemClick(view, "toolbarap", "btn_batch_import_data");
        IFormView importPage = FormRuntime.child(view, "bgm_importdata");
        FormRuntime.upload(importPage, "attachmentpanelap", (Object[]) files);
        FormRuntime.click(importPage, "btnok");
        return importPage;
    }

    @Test
    void anImportedWorkbookWritesTheReportsDetailCellsWhichTheReportPageThenShows() throws IOException {
        IFormView view = openWorkbench();
        // The file gives 999 for the total row, yet the report shows 165, the sum of 120 and 45.
        // So only detail cells are written, and the total is computed again.
        importWorkbook(view, workbook("收入表_华东公司", new Object[]{"期间", "FY2026"}, new Object[]{null, "金额"},
                new Object[]{"收入", 999}, new Object[]{"产品收入", 120}, new Object[]{"服务收入", 45}));
        assertTrue(FormRuntime.describe(view).contains("导入成功。"));

        FormRuntime.hyperLinkClick(view, "billlist_entity", "reportname", 0);
        String report = FormRuntime.describe(FormRuntime.child(view, "eb_workbenchreport"));
        assertTrue(report.contains("[[null, 金额], [收入, 165.0], [产品收入, 120.0], [服务收入, 45.0]]"), report);
    }

    @Test
    void aSheetWithoutItsReportAndATextInTheDataAreaAreReported() throws IOException {
        IFormView view = openWorkbench();
        IFormView importPage = importWorkbook(view, workbook("费用表_华东公司", new Object[]{"期间", "FY2026"}),
                workbook("收入表_华东公司", new Object[]{"期间", "FY2026"}, new Object[]{null, "金额"}, new Object[]{"产品收入", 120}));
        assertTrue(FormRuntime.describe(view).contains("费用表_华东公司：没有与页签对应的报表。"));
        // the rejected file's error workbook is offered for download, with its sheet and error only
        List<Map<String, Object>> downloads = importPage.getService(IClientViewProxy.class).getActions();
        // Exactly one download is queued: the error workbook of the rejected file.
        assertEquals(1, downloads.size());
        Sheet errors = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream(String.valueOf(downloads.get(0).get("param")))).getSheetAt(0);
        // A last row index of 0 means the error sheet has a single row holding the sheet name and
        // then the message.
        assertEquals(0, errors.getLastRowNum());
        assertEquals("费用表_华东公司", errors.getRow(0).getCell(0).getStringCellValue());
        assertEquals("没有与页签对应的报表。", errors.getRow(0).getCell(1).getStringCellValue());

        // another organisation of the tree: its report is found, the text is refused
        importWorkbook(view, workbook("收入表_华南公司", new Object[]{"期间", "FY2026"}, new Object[]{null, "金额"},
                new Object[]{"产品收入", "很多"}));
        // B3 is column B of the third row, where the text 很多 was written under 产品收入.
        assertTrue(FormRuntime.describe(view).contains("收入表_华南公司：单元格B3的值不是数值。"));
    }

    @Test
    void anUploadThatIsNoWorkbookIsReportedAsAFileError() throws IOException {
        IFormView view = openWorkbench();
        Path file = Files.createTempDirectory("import").resolve("收入.xlsx");
        // The file is plain text under an xlsx name, so the extension alone does not get it
        // accepted.
        Files.writeString(file, "收入");
        importWorkbook(view, file);
        assertTrue(FormRuntime.describe(view).contains("上传的文件格式不正确，请上传excel文件。"));
    }

    @Test
    void importOfAParentOrganisationIsRefusedWhenTemplatesHaveNoPageDimensions() {
        // This seed is loaded before opening, so it is in place when node 1002 is clicked.
        EntityStore.loadSeedResource("report/params.json");
        IFormView view = openWorkbench();
        FormRuntime.treeNodeClick(view, "treeviewap", "1002");
        FormRuntime.itemClick(view, "toolbarap", "btn_batch_import_data");
        // The import child is never shown; the refusal comes only as a message on the main page.
        assertTrue(((FormView) view).getShownForms().isEmpty());
        assertTrue(FormRuntime.describe(view).contains("仅允许导入明细组织"));
    }
}
