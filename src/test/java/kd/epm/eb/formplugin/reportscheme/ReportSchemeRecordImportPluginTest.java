/*
 * Exercises the record import for scheme 201 end to end. It opens the shared import form as a
 * child of an export form through the helper, downloads the generated template from the queued
 * client actions, fills four rows with a mix of good and faulty values, uploads the file and
 * confirms. It then checks that exactly one new record is saved, that the view returns partial and
 * closes, and that the second download lists each rejected row with its message.
 */
package kd.epm.eb.formplugin.reportscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeImportHelper;

class ReportSchemeRecordImportPluginTest {

    @Test
    void importsTheValidRowsOfTheTemplateAndReturnsTheOthersWithTheirErrors(@TempDir Path dir) throws Exception {
        FormRuntime.reset();
        EntityStore.loadSeedResource("reportscheme/records.json");
        RequestContext.get().setCurrUserId(1L);
        // the scheme's import opens the shared import form with the record import plug-in added
        IFormView parent = FormRuntime.open("bgm_exportbyorg");
        // The close callback names the helper class and the key import, so the dialog's result is
        // routed back to the helper when the form closes.
        ReportSchemeImportHelper.openImportDialog(parent, 10L, 40L, 30L, 201L, new CloseCallBack(ReportSchemeImportHelper.class.getName(), "import"));
        // The import form is taken as the child the parent opened rather than opened directly, so
        // the test covers the helper's way of launching it.
        FormView view = (FormView) FormRuntime.child(parent, "epm_import");

        // The template click queues the first download action, read as index 0; the error workbook
        // produced on confirm becomes index 1.
        FormRuntime.click(view, "btn_downloadtemplate");
        Path file = dir.resolve("records.xlsx");
        try (XSSFWorkbook book = download(view, 0)) {
            XSSFSheet sheet = book.getSheetAt(0);
            // The header sits on zero-based sheet row 2, so data rows start at index 3.
            assertEquals("*模板编码", sheet.getRow(2).getCell(0).getStringCellValue());
            row(sheet, 3, "IS", "E1", "成员及所有下级");
            // XX is not a template code; its error cites 第5行 because zero-based index 4 is the
            // fifth sheet row.
            row(sheet, 4, "XX", "E1", "");
            row(sheet, 5, "IS", "E2", "成员");
            // E9 is an org code that the current view does not contain, so this row is rejected as
            // well.
            row(sheet, 6, "IS", "E9", "");
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
        }
        FormRuntime.upload(view, "attachmentpanelap", file.toString());
        FormRuntime.click(view, "btnok");

        // Seeded record 301 already belongs to scheme 201 and is excluded, so only records created
        // by this import are counted; one of the two complete rows is reported as a duplicate
        // combination, leaving one.
        DynamicObjectCollection saved = QueryServiceHelper.query("eb_templateorg", "org,orgrange,recordseq",
                new QFilter("scheme", "=", 201L).and("id", "!=", 301L).toArray());
        assertEquals(1, saved.size());
        DynamicObject record = saved.get(0);
        // The three fields are joined into one string so that a single failed assertion shows all
        // of them at once.
        assertEquals("101|50|5", record.getLong("org") + "|" + record.getString("orgrange") + "|" + record.getInt("recordseq"));
        assertEquals("partial", view.getReturnData());
        assertTrue(view.isClosed());
        try (XSSFWorkbook errors = download(view, 1)) {
            XSSFSheet sheet = errors.getSheetAt(0);
            assertEquals("模板编码不存在：XX", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("第5行", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("组织编码在当前视图下不存在：E9", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("重复的模板、组织与组织范围组合。", sheet.getRow(3).getCell(0).getStringCellValue());
        }
    }

    /**
     * Only columns 0, 2 and 4 are filled; the other template columns stay blank.
     */
    private static void row(XSSFSheet sheet, int index, String template, String org, String range) {
        XSSFRow row = sheet.createRow(index);
        row.createCell(0).setCellValue(template);
        row.createCell(2).setCellValue(org);
        row.createCell(4).setCellValue(range);
    }

    /**
     * Each queued client action carries a temp file cache key in its param entry, and index picks
     * the download in queue order; the caller closes the returned workbook.
     */
    private static XSSFWorkbook download(FormView view, int index) throws Exception {
        List<Map<String, Object>> actions = view.getService(IClientViewProxy.class).getActions();
        // The stream is closed here once the workbook has been parsed, since the workbook no
        // longer needs it.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) actions.get(index).get("param"))) {
            return new XSSFWorkbook(in);
        }
    }
}
