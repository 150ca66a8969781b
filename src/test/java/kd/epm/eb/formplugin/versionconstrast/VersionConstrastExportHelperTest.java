/*
 * Exports version difference reports from the bgm_rptpreparation list of model 10. setUp clears
 * the model cache, loads the seeds and opens the list. When the export runs, the view reports how
 * many selected reports have no difference report, then offers a download. Each test takes the
 * download key from the described view and reads the workbook back from the temp file cache with
 * POI. The tests cover the sheet contents, two sheet names that would clash, and an export with no
 * selection.
 */
package kd.epm.eb.formplugin.versionconstrast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.cache.ModelCacheContext;

class VersionConstrastExportHelperTest {

    private IFormView view;

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        // The model cache is cleared so a cached model from an earlier test is not reused with the
        // freshly loaded seed.
        ModelCacheContext.remove();
        EntityStore.loadSeedResource("executeanalyse/model.json");
        EntityStore.loadSeedResource("executeanalyse/versioncontrast.json");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bgm_rptpreparation");
        param.setCustomParam("model", 10L);
        view = FormRuntime.open(param);
    }

    @Test
    void exportsTheSelectedReportsDifferencesToOneWorkbook() throws Exception {
        // One of the two selected reports has no difference report, so it is skipped with a
        // message and the workbook has one sheet.
        FormRuntime.selectRows(view, "billlist_entity", 0, 1);
        FormRuntime.itemClick(view, "toolbarap", "btn_exportvc");
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("1张报表没有版本差异报告，无法导出。"), shown);
        // \S+ captures everything after "client download " up to the next whitespace, which is the
        // temp file cache key.
        Matcher url = Pattern.compile("client download (\\S+)").matcher(shown);
        assertTrue(url.find(), shown);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals(1, workbook.getNumberOfSheets());
            // The sheet name joins the template name, the entity and a fixed suffix with hyphens.
            Sheet sheet = workbook.getSheet("收入表-华东公司-版本差异报告");
            assertEquals("单位：千", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("维度组合信息", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("当前：预算版", sheet.getRow(2).getCell(4).getStringCellValue());
            Row data = sheet.getRow(5);
            // Row 5 is the first data row. Numeric cells are rendered through Double.toString, so
            // 100 shows as 100.0.
            assertEquals("华东公司|销售收入|金额|B3|100.0|原预算|150.25|", text(data, 7));
            // 0.5025 is (150.25 − 100) / 100, worked from the two amounts in this row.
            assertEquals(0.5025, data.getCell(9).getNumericCellValue(), 1e-9);
            assertEquals("差异的浮动行", sheet.getRow(6).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(6).getCell(3).getStringCellValue().contains("调整版预算数比预算版预算数多2行内容。"));
        }
    }

    @Test
    void exportsTwoReportsWhoseSheetNamesShareTheFirst31Characters() throws Exception {
        // Excel allows sheet names of at most 31 characters. The export must still give these two
        // reports separate sheets, so both survive.
        EntityStore.loadSeedResource("executeanalyse/versioncontrast-longname.json");
        FormRuntime.selectRows(view, "billlist_entity", 0, 1);
        FormRuntime.itemClick(view, "toolbarap", "btn_exportvc");
        Matcher url = Pattern.compile("client download (\\S+)").matcher(FormRuntime.describe(view));
        assertTrue(url.find());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals(2, workbook.getNumberOfSheets());
        }
    }

    @Test
    void asksForRowsWhenNoneIsSelected() {
        // With no row selected, the export only prompts for a selection and offers no download.
        FormRuntime.itemClick(view, "toolbarap", "btn_exportvc");
        String shown = FormRuntime.describe(view);
        assertTrue(shown.contains("请选择需要导出的行。"), shown);
        assertTrue(!shown.contains("client download"), shown);
    }

    /**
     * Joins the first cells values with a "|" after each, the last included. Non-numeric cells are
     * read as strings, so a boolean or formula cell makes POI throw, and a missing cell throws
     * too.
     */
    private static String text(Row row, int cells) {
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < cells; c++) {
            switch (row.getCell(c).getCellType()) {
                case NUMERIC:
                    text.append(row.getCell(c).getNumericCellValue());
                    break;
                default:
                    text.append(row.getCell(c).getStringCellValue());
            }
            text.append('|');
        }
        return text.toString();
    }
}
