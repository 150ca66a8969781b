/*
 * Exercises the batch export form through FormRuntime. open passes the model, period, data type,
 * version, process and the chosen templates and organisations as custom parameters, the sets and
 * the pair serialized to Base64. The tests then read the loaded grids, click toolbar buttons and
 * answer the confirmation, inspecting what the form describes or downloads. An export runs as a
 * click on btn_export, a Yes to exportDataConfirm, then reading the file. Naming rules are fed in
 * by closing a name field's child form with a serialized rule map. Each test resets and reloads
 * the export and manager seeds, so a template saved by one test does not carry over.
 */
package kd.epm.eb.formplugin.report.batchexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.workbench.event.main.BatchExportClickEvtTest;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin.FiledMember;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The batch export page of model 10 (FY2026, V1, Budget) opened for template T01 and the organisations 华东公司 and
 * 华南公司; the user manages the model.
 */
class BgmReportBatchExportPluginTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        RequestContext.get().setCurrUserId(1L);
        EntityStore.loadSeedResource("report/export.json");
        EntityStore.loadSeedResource("report/manager.json");
    }

    static IFormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_reportbatchexport");
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("period", 3002L);
        parameter.setCustomParam("dataType", 5002L);
        parameter.setCustomParam("version", 4002L);
        parameter.setCustomParam("orgViewId", 0L);
        // The process info is a Pair of the report process type and 0, serialized to Base64 like
        // the id sets below.
        parameter.setCustomParam("processInfo", SerializationUtils.serializeToBase64(Pair.of(ProcessTypeEnum.REPORT, 0L)));
        // Template 60 is both the selected template and the only optional one; ids 1003 and 1004
        // are the chosen organisations.
        parameter.setCustomParam("selectTemplateIds", SerializationUtils.serializeToBase64(new HashSet<>(Set.of(60L))));
        parameter.setCustomParam("selectEntityIds", SerializationUtils.serializeToBase64(new HashSet<>(Set.of(1003L, 1004L))));
        parameter.setCustomParam("allOptionalTemplateIds", SerializationUtils.serializeToBase64(new HashSet<>(Set.of(60L))));
        return FormRuntime.open(parameter);
    }

    @Test
    void templatesAndPageMembersAreLoadedAndTheConfirmedExportIsDownloaded() throws Exception {
        IFormView view = open();
        // Row 0 of the page dimension grid holds the chosen organisations' numbers, joined with
        // commas.
        assertEquals("T01", view.getModel().getValue("templatenumber", 0));
        assertEquals("E0101,E0102", view.getModel().getValue("pagedimmembernumber", 0));

        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        // Export first asks for confirmation and states the sheet count: 2, for one template and
        // two organisations.
        assertTrue(FormRuntime.describe(view).contains("本次导出包含sheet页总共2个"));
        FormRuntime.confirm(view, "exportDataConfirm", MessageBoxResult.Yes);

        assertTrue(FormRuntime.describe(view).contains("导出成功，文件已下载。"));
        Map<String, Double> income = new HashMap<>();
        // With the default naming each organisation gets its own file named after it, whose income
        // sheet is named after the report and the organisation.
        BatchExportClickEvtTest.downloaded(view).forEach((name, workbook) -> {
            // Row 2 and cell 1 are zero-based, so this reads cell B3 of the income sheet.
            income.put(name, workbook.getSheet("收入表_" + name.replace(".xlsx", "")).getRow(2).getCell(1).getNumericCellValue());
            // each file has its own data source sheet: the Account and Metric members of its one report
            assertEquals(2, workbook.getSheet("DataSource").getRow(0).getLastCellNum());
        });
        // 130 and 50 are the two organisations' income values in their separate files.
        assertEquals(Map.of("华东公司.xlsx", 130.0, "华南公司.xlsx", 50.0), income);
    }

    @Test
    void aTemplateChangedSinceTheLastOpenIsReadAgain() {
        open();
        // The regex's lazy .*? stops at the first "]}]", so only the pagemembentry list is emptied
        // and the rest of the data JSON is kept.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(60L, "eb_templateentity");
        // the period leaves the template's page dimensions
        template.set("data", template.getString("data").replaceFirst("\"pagemembentry\": \\[.*?]}]", "\"pagemembentry\": []"));
        SaveServiceHelper.save(new DynamicObject[]{template});
        // The page showed two page dimension rows before the edit and must show one after
        // reopening.
        assertEquals(1, open().getModel().getEntryRowCount("pagedim_entity"));
    }

    @Test
    void exportNeedsAMemberForEveryPageDimension() {
        IFormView view = open();
        // Blanking the period row's member makes export stop with a prompt to fill in every page
        // dimension.
        FormRuntime.setValue(view, "pagedimmembernumber", "", 1);
        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        assertTrue(FormRuntime.describe(view).contains("请完整填写页面维信息。"));
    }

    @Test
    void membersPickedForTheFocusedPageDimensionRowGoToThatRow() {
        IFormView view = open();
        // With row 1 focused, the F7 result FY2026 goes to row 1 only, and row 0 keeps its
        // organisations.
        FormRuntime.selectRows(view, "pagedim_entity", 0, 1);
        FormRuntime.click(view, "pagedimmember");
        FormRuntime.closeChild(view, "pagedim_entity", new ListSelectedRowCollection(List.of(new ListSelectedRow(3002L, "FY2026", "2026年"))));
        assertEquals("E0101,E0102", view.getModel().getValue("pagedimmembernumber", 0));
        assertEquals("FY2026", view.getModel().getValue("pagedimmembernumber", 1));
    }

    @Test
    void theDownloadButtonListsTheUsersExportFiles() {
        // Adds stored export files for the file list to show.
        EntityStore.loadSeedResource("report/filelist.json");
        IFormView view = open();
        FormRuntime.itemClick(view, "toolbarap", "btn_download");
        String files = FormRuntime.describe(FormRuntime.child(view, "eb_exportfilelist"));
        assertTrue(files.contains("list billlistap (filename, status, progress, downloadcount, createdate): 2 rows"), files);
        // The row's values follow the column order given in the line above: filename, status,
        // progress, downloadcount and createdate.
        assertTrue(files.contains("收入表 | 6 | null | 0 | null"), files);
    }

    /**
     * Picks a naming rule: clicks the name field, then closes its child form with the rule map
     * serialized to Base64. The namesource key tells which name (excelname, sheetname or filename)
     * the rule is for.
     */
    private static void nameRule(IFormView view, String source, String joiner, String fixValue, FiledMember... fields) {
        FormRuntime.click(view, source);
        Map<String, Object> rule = new HashMap<>();
        rule.put("selectedFiled", new ArrayList<>(List.of(fields)));
        rule.put("joiner", joiner);
        rule.put("fixvalue", fixValue);
        rule.put("namesource", source);
        FormRuntime.closeChild(view, source, SerializationUtils.serializeToBase64(rule));
    }

    @Test
    void namingRulesPutBothOrganisationsInOneFileWithNumberedSheetsAndRefuseTooLongNames() throws Exception {
        IFormView view = open();
        // A fixed file name "all" puts both organisations in one workbook; the report-named sheets
        // then collide, so the second one gets the suffix _001.
        nameRule(view, "excelname", "0", "all", new FiledMember("fixvalue", "固定值", true));
        nameRule(view, "sheetname", "0", null, new FiledMember("report.name", "报表名称", true));
        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        FormRuntime.confirm(view, "exportDataConfirm", MessageBoxResult.Yes);
        String describe = FormRuntime.describe(view);
        // The download URL follows the 16-character marker "client download " in the description.
        String url = describe.substring(describe.indexOf("client download ") + 16).trim();
        // The export comes as a zip in the temp file cache, and it must hold exactly one entry.
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            assertEquals("all.xlsx", zip.getNextEntry().getName());
            XSSFWorkbook workbook = new XSSFWorkbook(new java.io.ByteArrayInputStream(zip.readAllBytes()));
            // Which organisation lands on which sheet is not asserted, so the two values are
            // compared as a set.
            assertEquals(Set.of(130.0, 50.0), Set.of(workbook.getSheet("收入表").getRow(2).getCell(1).getNumericCellValue(),
                    workbook.getSheet("收入表_001").getRow(2).getCell(1).getNumericCellValue()));
            assertEquals(null, zip.getNextEntry());
        }

        // A fixed file name of 151 characters is refused with a prompt to configure the rule
        // again.
        nameRule(view, "filename", "0", "x".repeat(151), new FiledMember("fixvalue", "固定值", true));
        FormRuntime.itemClick(view, "toolbarap", "btn_export");
        assertTrue(FormRuntime.describe(view).contains("文件名过长要求重新配置。"));
    }
}
