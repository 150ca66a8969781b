/*
 * Opens the target scheme message form with a JSON array of dimension mapping errors passed as the
 * "dimMappers" custom param. The test checks that duplicate entries collapse into one grid row
 * each. It then clicks export and reads the downloaded workbook back from the temp file cache.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;

class TargetSchemeMessagePluginTest {

    @Test
    void listsEachDistinctMappingErrorAndExportsThem() throws Exception {
        FormRuntime.reset();
        RequestContext.get().setCurrUserId(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_targetschemmessage");
        // The first two entries are identical, so three entries should yield two distinct errors:
        // Entity/E09 and Account/A7.
        parameter.setCustomParam("dimMappers", "["
                + "{\"dimName\":\"Entity\",\"memberNumber\":\"E09\",\"memberName\":\"Plant 9\",\"desc\":\"not in target\"},"
                + "{\"dimName\":\"Entity\",\"memberNumber\":\"E09\",\"memberName\":\"Plant 9\",\"desc\":\"not in target\"},"
                + "{\"dimName\":\"Account\",\"memberNumber\":\"A7\",\"memberName\":\"Rent\",\"desc\":\"not in target\"}]");
        FormView view = (FormView) FormRuntime.open(parameter);
        // Three input errors minus one duplicate gives two entry rows.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));

        FormRuntime.click(view, "export");

        // The export is expected as the first client action: a "download" whose param is the temp
        // file cache key of the workbook.
        Map<String, Object> download = view.getService(IClientViewProxy.class).getActions().get(0);
        assertEquals("download", download.get("action"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) download.get("param"));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so adding 1 gives the row count. Four rows means two
            // rows above the data and the two errors at indexes 2 and 3.
            assertEquals(4, sheet.getLastRowNum() + 1);
            String first = sheet.getRow(2).getCell(1).getStringCellValue();
            String second = sheet.getRow(3).getCell(1).getStringCellValue();
            // The test does not fix the order of the exported rows, so the two numbers are sorted
            // before comparing. "A7" sorts before "E09", which gives "A7 E09" either way.
            assertEquals("A7 E09", first.compareTo(second) < 0 ? first + " " + second : second + " " + first);
        }
    }
}
