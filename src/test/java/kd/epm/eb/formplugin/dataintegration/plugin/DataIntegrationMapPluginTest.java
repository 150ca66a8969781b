/*
 * Tests the integration mapping bill eb_integration_map, together with the source (GL) and target
 * (EB) setting panels that it opens as child forms. Rows can be filled in three ways: imported
 * from an xlsx through a child import page, picked through member pickers raised in the panels, or
 * typed in. Saving checks the rows and writes eb_memberquote rows for the mapping. seed resets,
 * loads the seed and sets user 1 before each test. openMapping opens a stored mapping by id: 40 by
 * default, with 41, 42 and 43 used for other setups. importRows builds a sheet in the layout the
 * import page reads, then clicks ok.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.context.RequestContext;

class DataIntegrationMapPluginTest {

    /**
     * These are the field keys written in sheet row 1, in the same order as the cells of each row
     * array given to importRows.
     */
    private static final String[] KEYS = {"sourcenumber", "acctorgnumber", "ignorecreteorg", "targetnumber", "state"};

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("dataintegration/glmembermap.json");
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView openMapping() {
        // Mapping 40 is the one whose source panel shows creating-org columns.
        return openMapping(40L);
    }

    private static FormView openMapping(long id) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eb_integration_map");
        parameter.setPkId(id);
        return (FormView) FormRuntime.open(parameter);
    }

    /** Clicks import on the mapping page and uploads these rows (cells as in KEYS) to the import page. */
    private static FormView importRows(FormView mapping, Object[]... rows) throws Exception {
        FormRuntime.itemClick(mapping, "toolbarap", "btn_import");
        List<IFormView> children = mapping.getChildren();
        // The import page is taken as the newest child view, so it must be the last child opened
        // before this line.
        FormView importView = (FormView) children.get(children.size() - 1);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            // Row 0 stays empty because export puts display headers there, row 1 holds the keys
            // and data starts at row 2. Sheet row r + 2 is therefore reported as row r + 3, so the
            // first data row is reported as row 3.
            sheet.createRow(0);
            Row keyRow = sheet.createRow(1);
            for (int c = 0; c < KEYS.length; c++) {
                keyRow.createCell(c).setCellValue(KEYS[c]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    // Booleans are written as boolean cells and strings as text. null leaves the
                    // cell out entirely, which is how the test produces an empty required cell.
                    if (rows[r][c] instanceof Boolean) {
                        row.createCell(c).setCellValue((Boolean) rows[r][c]);
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            workbook.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("map.xlsx", out.toByteArray(), 60);
            FormRuntime.upload(importView, "attachmentpanelap", url);
        }
        // Ok closes the import page only when every row passes; otherwise it leaves one
        // notification that lists all the errors.
        FormRuntime.click(importView, "btnok");
        return importView;
    }

    @Test
    void importedGlAccountsAreMatchedByCreatingOrgAndTheMappingIsSavedWithItsMemberQuotes() throws Exception {
        FormView mapping = openMapping();
        // the GL panel, opened after the page's open events, shows the accounts' creating-org columns and no assist ones
        assertTrue(mapping.isVisible("acctorgname"));
        assertFalse(mapping.isVisible("assistname"));
        FormView importView = importRows(mapping,
                new Object[]{"1001", "ORG02", false, "E01", true},
                new Object[]{"2001", null, true, "E02", true});
        assertTrue(importView.isClosed());

        DynamicObjectCollection rows = mapping.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Cash at branch", rows.get(0).getString("sourcename"));
        // Account 1001 with ORG02 resolves to id 61 (Cash at branch), showing that the creating
        // org chooses among accounts that share a number.
        assertEquals(61L, rows.get(0).getLong("sourceid"));
        assertEquals("Branch", rows.get(0).getString("acctorgname"));
        assertEquals("Loans", rows.get(1).getString("sourcename"));
        assertEquals("Plant", rows.get(1).getString("targetname"));

        FormRuntime.itemClick(mapping, "toolbarap", "btn_save");
        assertTrue(mapping.getNotifications().stream().anyMatch(n -> n.contains("保存成功")), mapping.getNotifications().toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(40L, "eb_integration_map");
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        // The stored tdim is 11, and the two quote rows for resource 40 come back ordered by
        // member id, the lowest being 12.
        assertEquals(11L, saved.getLong("tdim"));
        DynamicObjectCollection quotes = QueryServiceHelper.query("eb_memberquote", "memberid",
                new QFilter("resourceid", "=", 40L).toArray(), "memberid");
        assertEquals(2, quotes.size());
        assertEquals(12L, quotes.get(0).getLong("memberid"));
    }

    @Test
    void importRefusesUnknownAccountsAccountsOfAnotherOrgUnknownTargetsAndEmptyRequiredCells() throws Exception {
        FormView mapping = openMapping();
        FormView importView = importRows(mapping,
                new Object[]{"2001", "ORG02", false, "E01", true},
                new Object[]{"3001", "ORG01", false, "E77", true},
                new Object[]{"1001", "ORG01", false, "E02", null});
        // Traced: sheet row 3 is 2001 under ORG02, which is a mismatch. Row 4 has both an unknown
        // account, 3001, and an unknown target, E77, and both are reported. Row 5 lacks state.
        // Since the import failed, the mapping gets no rows at all.
        assertTrue(!importView.isClosed());
        String tip = importView.getNotifications().get(importView.getNotifications().size() - 1);
        assertTrue(tip.contains("第3行：科目编码与创建组织编码不匹配"), tip);
        assertTrue(tip.contains("第4行：编码“3001”不存在。"), tip);
        assertTrue(tip.contains("第4行：编码“E77”不存在。"), tip);
        assertTrue(tip.contains("第5行：“state”必须填写。"), tip);
        assertEquals(0, mapping.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void savingRefusesTwoRowsWithTheSameSource() throws Exception {
        FormView mapping = openMapping();
        importRows(mapping, new Object[]{"1001", "ORG01", false, "E01", true}, new Object[]{"1001", "ORG01", false, "E02", true});
        FormRuntime.itemClick(mapping, "toolbarap", "btn_save");
        // Both rows have source 1001 under ORG01, so save reports entry rows 1 and 2 as
        // conflicting.
        assertTrue(mapping.getNotifications().contains("tip: 第1行与第2行的源编码配置冲突。"), mapping.getNotifications().toString());
    }

    @Test
    void settingsChosenInThePanelsGiveTheCellPicksAndTheRowChecksOfANewMapping() {
        // Mapping 42 starts without settings, so the first save stops and asks for the business
        // field.
        FormView mapping = openMapping(42L);
        FormView gl = (FormView) FormRuntime.child(mapping, "eb_syssetting_gl");
        FormView eb = (FormView) FormRuntime.child(mapping, "eb_syssetting_eb");
        FormRuntime.itemClick(mapping, "toolbarap", "btn_save");
        assertTrue(mapping.getNotifications().contains("tip: 请选择业务字段。"), mapping.getNotifications().toString());
        FormRuntime.setValue(gl, "bizfield", "account");
        FormRuntime.setValue(gl, "globj", 50L);
        FormRuntime.setValue(eb, "dim", 11L);

        FormRuntime.itemClick(mapping, "toolbarap", "btn_addrow");
        FormRuntime.itemClick(mapping, "toolbarap", "btn_addrow");
        // Both added rows pick account 61 in the GL panel's source picker, and the pick fills the
        // number and the creating org.
        for (int row = 0; row < 2; row++) {
            FormRuntime.rowClick(mapping, "entryentity", row);
            FormRuntime.click(mapping, "sourcename");
            FormRuntime.closeChild(gl, "memberF7_sourcename", new kd.bos.entity.datamodel.ListSelectedRowCollection(
                    List.of(new kd.bos.entity.datamodel.ListSelectedRow(61L))));
        }
        DynamicObjectCollection rows = mapping.getModel().getEntryEntity("entryentity");
        assertEquals("1001", rows.get(1).getString("sourcenumber"));
        assertEquals("Branch", rows.get(1).getString("acctorgname"));
        FormRuntime.itemClick(mapping, "toolbarap", "btn_save");
        // Row 1 still has no target, so save stops at the incomplete row before checking for
        // duplicates.
        assertTrue(mapping.getNotifications().contains("tip: 第1行有数据未填写完整。"), mapping.getNotifications().toString());

        FormRuntime.rowClick(mapping, "entryentity", 0);
        FormRuntime.click(mapping, "targetname");
        DynamicObjectCollection picked = new DynamicObjectCollection();
        picked.addNew().set("id", 12L);
        // The target picker returns member id 12, and the row then shows Sales dept.
        FormRuntime.closeChild(eb, "memberF7_targetname", picked);
        assertEquals("Sales dept", rows.get(0).getString("targetname"));
        FormRuntime.setValue(mapping, "targetnumber", "E02", 1);
        FormRuntime.itemClick(mapping, "toolbarap", "btn_save");
        // Once row 2 also has a target, both rows share source 1001, and save reports the
        // conflict.
        assertTrue(mapping.getNotifications().contains("tip: 第1行与第2行的源编码配置冲突。"), mapping.getNotifications().toString());
    }

    @Test
    void aMappingSavedWithTheRefFieldReopensWithItTickedAndTheAssistColumnsShown() {
        FormView mapping = openMapping();
        FormView gl = (FormView) FormRuntime.child(mapping, "eb_syssetting_gl");
        // The reference field is switched on with business field org and cost view 91 before the
        // row is filled and saved.
        FormRuntime.setValue(gl, "usereffield", true);
        FormRuntime.setValue(gl, "refbizfield", "org");
        FormRuntime.setValue(gl, "refcostview", 91L);
        FormRuntime.itemClick(mapping, "toolbarap", "btn_addrow");
        FormRuntime.rowClick(mapping, "entryentity", 0);
        FormRuntime.click(mapping, "sourcename");
        FormRuntime.closeChild(gl, "memberF7_sourcename", new kd.bos.entity.datamodel.ListSelectedRowCollection(
                List.of(new kd.bos.entity.datamodel.ListSelectedRow(60L))));
        FormRuntime.setValue(mapping, "targetnumber", "E01", 0);
        FormRuntime.itemClick(mapping, "toolbarap", "btn_save");
        assertTrue(mapping.getNotifications().stream().anyMatch(n -> n.contains("保存成功")), mapping.getNotifications().toString());

        FormView reopened = openMapping();
        assertEquals(true, FormRuntime.child(reopened, "eb_syssetting_gl").getModel().getValue("usereffield"));
        // After reopening, the panel's usereffield is true again and the assist columns are shown.
        assertTrue(reopened.isVisible("assistname"));
    }

    @Test
    void exportKeepsOnlyTheColumnsOfAGlSourceWithoutRefField() throws Exception {
        FormView mapping = openMapping();
        importRows(mapping, new Object[]{"1001", "ORG01", false, "E01", true});
        FormRuntime.itemClick(mapping, "toolbarap", "btn_export");
        List<java.util.Map<String, Object>> actions = mapping.getService(kd.bos.form.IClientViewProxy.class).getActions();
        String url = (String) actions.get(actions.size() - 1).get("param");
        // The cache lookup receives the value of the first and the second query parameters of the
        // download url, in that order.
        String query = url.substring(url.indexOf('?') + 1);
        kd.bos.cache.tempfile.TempFileCacheDownloadable cache = (kd.bos.cache.tempfile.TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (XSSFWorkbook workbook = new XSSFWorkbook(cache.get(query.split("&")[0].split("=")[1], query.split("&")[1].split("=")[1]).getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("维度成员映射", sheet.getSheetName());
            List<String> keys = new java.util.ArrayList<>();
            sheet.getRow(1).forEach(cell -> keys.add(cell.getStringCellValue()));
            // For a GL source without the reference field, the export keeps these eight keys in
            // this order and no assist columns.
            assertEquals(List.of("sourcename", "sourcenumber", "acctorgname", "acctorgnumber", "ignorecreteorg", "targetname", "targetnumber", "state"), keys);
            // Sheet row 0 holds display headers, with a star marking the required state column.
            assertEquals("*state", sheet.getRow(0).getCell(keys.indexOf("state")).getStringCellValue());
            assertEquals("Cash", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }

    @Test
    void importedGlOrgsAreNamedFromTheOrgsOfTheCostViewOnly() throws Exception {
        // Mapping 41 has organisation sources. ORG02 is not among the orgs of its cost view, so
        // the second data row (sheet row 4) is refused.
        FormView mapping = openMapping(41L);
        FormView importView = importRows(mapping, new Object[]{"ORG01", null, false, "E01", true}, new Object[]{"ORG02", null, false, "E02", true});
        assertEquals("tip: 第4行：编码“ORG02”不存在。", importView.getNotifications().get(importView.getNotifications().size() - 1));
        importView = importRows(mapping, new Object[]{"ORG01", null, false, "E01", true});
        assertTrue(importView.isClosed());
        assertEquals("Head office", mapping.getModel().getEntryEntity("entryentity").get(0).getString("sourcename"));
    }

    @Test
    void anIssuingMappingIsSavedWithTheQuotesOfItsSourceMembers() {
        // In mapping 43 the source is EB member E02 and the target is account 1001. Saving writes
        // one quote row, for member 13.
        FormView mapping = openMapping(43L);
        FormRuntime.itemClick(mapping, "toolbarap", "btn_addrow");
        FormRuntime.setValue(mapping, "sourcenumber", "E02", 0);
        FormRuntime.setValue(mapping, "targetnumber", "1001", 0);
        FormRuntime.itemClick(mapping, "toolbarap", "btn_save");
        assertTrue(mapping.getNotifications().stream().anyMatch(n -> n.contains("保存成功")), FormRuntime.describe(mapping));
        DynamicObjectCollection quotes = QueryServiceHelper.query("eb_memberquote", "memberid", new QFilter("resourceid", "=", 43L).toArray());
        assertEquals(1, quotes.size());
        assertEquals(13L, quotes.get(0).getLong("memberid"));
    }
}
