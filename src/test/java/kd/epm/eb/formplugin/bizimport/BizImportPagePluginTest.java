/*
 * Tests the template import page for model 10. open builds the show parameters. uploadAndMatch
 * writes a workbook in memory, uploads it through the temp-file cache and clicks match. categories
 * then reads back the import records the match produced. The first test imports the pending rows
 * and checks the stored templates, the record list that opens and the backup kept on an updated
 * record. The second checks add-only mode and that only one import page is allowed open at a time.
 */
package kd.epm.eb.formplugin.bizimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.TabPage;
import kd.bos.launcher.FormRuntime;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class BizImportPagePluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bizimport/templates.json");
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_bizimportpage");
        // Model 10 and type TEMPLATE are the page's only inputs; the templates checked later are
        // filtered on the same model.
        parameter.setCustomParam("modelId", 10L);
        parameter.setCustomParam("bizType", "TEMPLATE");
        return (FormView) FormRuntime.open(parameter);
    }

    private static void uploadAndMatch(FormView view) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The sheet is named after the entity; row 0 holds field keys, with the catalog
            // reference given as templatecatalog.number.
            Sheet sheet = workbook.createSheet("eb_templateentity");
            // The rows cover changed and new numbers, an unknown catalog NOPE, and TP3 repeated.
            String[][] rows = {{"number", "name", "templatecatalog.number"}, {"TP1", "Revenue plan", "C2"},
                    {"TP2", "Costs", "C1"}, {"TP3", "Staff", "C1"}, {"TP4", "Travel", "NOPE"}, {"TP3", "Again", "C1"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            workbook.write(out);
            FormRuntime.upload(view, "attachmentpanelap",
                    CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("templates.xlsx", out.toByteArray(), 60));
        }
        FormRuntime.click(view, "btn_match");
    }

    private static Map<String, String> categories() {
        // Keys join number and change type, e.g. "TP1/2", or "TP4/null" when there is none. The
        // merge function concatenates categories, so a repeated key would show as e.g. "13"
        // instead of failing.
        return QueryServiceHelper.query("eb_bizimport_record", "number,category,changetype", null).stream()
                .collect(Collectors.toMap(r -> r.getString("number") + "/" + r.getString("changetype"),
                        r -> r.getString("category"), (a, b) -> a + b));
    }

    @Test
    void matchesTheFileAndImportsTheSelectedRecords() throws IOException {
        FormView view = open();
        uploadAndMatch(view);
        // Category 1 rows (TP1, TP3) fill the waiting tab and category 3 rows (TP4, repeated TP3)
        // fill the error tab, which gives the two counts of 2. TP2, in category 2, is in neither
        // tab.
        assertEquals(Map.of("TP1/2", "1", "TP2/null", "2", "TP3/1", "1", "TP4/null", "3", "TP3/null", "3"), categories());
        assertEquals("待导入记录(2)", ((TabPage) view.getControl("tab_waitimport")).getText().toString());
        assertEquals("异常记录(2)", ((TabPage) view.getControl("tab_error")).getText().toString());
        assertTrue(view.getNotifications().contains("success: 导入匹配成功。"), view.getNotifications().toString());

        BillList waiting = (BillList) view.getControl("bill_waitimport");
        assertEquals(2, waiting.getShownRows().size());
        // Both waiting rows, TP1 and TP3, are imported.
        FormRuntime.selectRows(view, "bill_waitimport", 0, 1);
        FormRuntime.itemClick(view, "toolbarap", "btn_import");

        List<DynamicObject> templates = QueryServiceHelper.query("eb_templateentity", "number,name,templatecatalog.number",
                new QFilter[]{new QFilter("model", "=", 10L)}, "number");
        // TP1 now has its new name and catalog C2, TP3 was added, and TP2 is unchanged.
        assertEquals("TP1 Revenue plan C2|TP2 Costs C1|TP3 Staff C1", templates.stream()
                .map(t -> t.getString("number") + " " + t.getString("name") + " " + t.getString("templatecatalog.number"))
                .collect(Collectors.joining("|")));
        // After the import, the record list opens as the last shown form.
        assertEquals("eb_bizimport_record", ((kd.bos.list.ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1)).getBillFormId());

        DynamicObject updated = QueryServiceHelper.queryOne("eb_bizimport_record", "importstatus,backupdata",
                new QFilter[]{new QFilter("number", "=", "TP1"), new QFilter("category", "=", "1")});
        // The updated TP1 record has import status "1" and keeps the old name Revenue in
        // backupdata.
        assertEquals("1", updated.getString("importstatus"));
        assertTrue(updated.getString("backupdata").contains("\"name\":\"Revenue\""), updated.getString("backupdata"));
        // The page is closed so it does not stay open after the test.
        FormRuntime.close(view);
    }

    @Test
    void addOnlyImportRejectsExistingNumbersAndThePageMutexHoldsASecondPage() throws IOException {
        FormView view = open();
        // Import type "2" refuses numbers already stored, so both TP1 and TP2 land in category 3.
        FormRuntime.setValue(view, "importtype", "2");
        uploadAndMatch(view);
        assertEquals("3", categories().get("TP1/null"));
        assertEquals("3", categories().get("TP2/null"));

        // While the first page is open, a second one raises a notification; after the first is
        // closed, a third opens without one.
        FormView second = open();
        assertFalse(second.getNotifications().isEmpty());
        FormRuntime.close(view);
        FormView third = open();
        assertTrue(third.getNotifications().isEmpty());
        FormRuntime.close(third);
    }
}
