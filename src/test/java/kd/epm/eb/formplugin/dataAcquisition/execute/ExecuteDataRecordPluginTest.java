/*
 * Tests the data-gathering record list. Clicking the scheme-name hyperlink of a row exports that
 * record's entries as an xlsx download instead of opening a form. A record whose scheme no longer
 * exists shows a fixed text in its scheme column. The download is found as the last client action
 * queued on the view, whose param is a temp-file cache url that the test reads back with POI.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;

class ExecuteDataRecordPluginTest {

    @Test
    void hyperlinkExportsTheRecordsEntriesInsteadOfOpeningIt() throws Exception {
        FormRuntime.reset();
        EntityStore.loadSeedResource("dataintegration/gatherdata.json");
        FormView view = (FormView) FormRuntime.open("eb_datagatherdatalist");
        FormRuntime.hyperLinkClick(view, "billlistap", "excutescheme.name", 0);

        // No form is shown, which confirms the hyperlink does not open the record.
        assertTrue(view.getShownForms().isEmpty());
        List<Map<String, Object>> actions = ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        assertEquals("download", actions.get(actions.size() - 1).get("action"));
        String url = (String) actions.get(actions.size() - 1).get("param");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Header cell 0 is compared with the first entry of ExecuteDataRecordHead().heads, so
            // the test follows any change to that header.
            assertEquals(new ExecuteDataRecordHead().heads[0], sheet.getRow(0).getCell(0).getStringCellValue());
            Row data = sheet.getRow(1);
            assertEquals("Budget model", data.getCell(0).getStringCellValue());
            assertEquals("Monthly execution", data.getCell(2).getStringCellValue());
            assertEquals("6601", data.getCell(12).getStringCellValue());
            // Amounts such as 12.35 and -0.01 are read with getStringCellValue, which POI only
            // allows on text cells, so the export writes numbers as text.
            assertEquals("12.35", data.getCell(13).getStringCellValue());
            assertEquals("-0.01", data.getCell(14).getStringCellValue());
            assertEquals("2026-02-01 09:30:00", data.getCell(16).getStringCellValue());
            assertEquals("Planner", data.getCell(17).getStringCellValue());
        }
    }

    @Test
    void aRecordWhoseSchemeWasDeletedSaysSoInTheList() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("dataintegration/gatherdata.json");
        // The second seed is loaded on top of the first without a reset. It adds a record whose
        // execution scheme is absent.
        EntityStore.loadSeedResource("standin/gatherdeleted.json");
        FormView view = (FormView) FormRuntime.open("eb_datagatherdatalist");
        List<List<Object>> rows = ((BillList) view.getControl("billlistap")).getShownRows();
        assertEquals("Monthly execution", rows.get(0).get(1));
        // Row 1 shows the deleted-scheme text in column 1, while other columns such as the creator
        // are still filled.
        assertEquals("执行方案已删除。", rows.get(1).get(1));
        assertEquals("Planner", rows.get(1).get(3));
    }
}
