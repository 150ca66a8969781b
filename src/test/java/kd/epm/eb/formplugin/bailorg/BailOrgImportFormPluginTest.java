/*
 * Drives the bail organisation import form eb_bailorgimport for model 10. An Excel file built in
 * memory goes into the temp file cache, is uploaded to attachmentpanelap and is confirmed with
 * btnok. Good rows come back to the parent as a Base64 serialized map, while faulty rows leave no
 * return data and yield an error workbook. A missing upload or a wrong title is refused with a
 * KDBizException.
 */
package kd.epm.eb.formplugin.bailorg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;

class BailOrgImportFormPluginTest {

    /**
     * The five columns of the title row, in the order the import expects them.
     */
    private static final String[] TITLE = {"视图编码", "视图名称", "组织编码", "组织名称", "委托组织编码"};

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("bailorg/model.json");
        RequestContext.get().setCurrUserId(1L);
    }

    /** An uploaded import file: title row at index 3, data rows after it. */
    static String upload(String[]... rows) throws IOException {
        // Both the workbook and the stream are closed by try-with-resources once the bytes are
        // saved.
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                // rows[0] lands on index 3 as the title, rows[1] on index 4, and so on.
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            // The returned URL is what FormRuntime.upload takes.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("import.xlsx", out.toByteArray(), 60);
        }
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_bailorgimport");
        parameter.setCustomParam("model", 10L);
        return (FormView) FormRuntime.open(parameter);
    }

    @Test
    void importReturnsTheRelationsToTheParent() throws IOException {
        FormView view = open();
        // E01 names two bail organisations in one comma-separated cell.
        FormRuntime.upload(view, "attachmentpanelap", upload(TITLE,
                new String[]{"V01", "", "E01", "", "AO1,AO2"}, new String[]{"V01", "", "E02", "", "AO2"}));
        FormRuntime.click(view, "btnok");

        Map<String, Object> data = SerializationUtils.deSerializeFromBase64((String) view.getReturnData());
        // isAddAndUpdate is false, and relations are keyed by organisation number.
        assertEquals(false, data.get("isAddAndUpdate"));
        Map<String, BailOrgRelation> relations = (Map<String, BailOrgRelation>) data.get("bailOrgRelation");
        BailOrgRelation e01 = relations.get("E01");
        assertEquals(102L, e01.getEntityId());
        // Bail organisations keep the cell's order, AO1 then AO2 as ids 60 and 61, and the first
        // of them, 60, is the default.
        assertEquals(List.of(60L, 61L), e01.getBailOrgs().stream().map(o -> o.getId()).toList());
        assertEquals(60L, e01.getDefaultBailId());
        assertEquals(103L, relations.get("E02").getEntityId());
    }

    @Test
    void faultyRowsGiveAnErrorFileAndNothingIsReturned() throws IOException {
        FormView view = open();
        // Each row breaks one rule in turn: the root Entity, unknown view V09, unknown bail
        // organisation AO9, a valid E02 row, a second E02 row with a different bail organisation,
        // and a blank organisation code.
        FormRuntime.upload(view, "attachmentpanelap", upload(TITLE,
                new String[]{"V01", "", "Entity", "", "AO1"}, new String[]{"V09", "", "E02", "", "AO1"},
                new String[]{"V01", "", "E01", "", "AO9"}, new String[]{"V01", "", "E02", "", "AO1"},
                new String[]{"V01", "", "E02", "", "AO2"}, new String[]{"V01", "", "", "", "AO2"}));
        FormRuntime.click(view, "btnok");

        assertTrue(view.getNotifications().contains("tip: 导入出错，请查看导入错误详情。"), view.getNotifications().toString());
        assertEquals(null, view.getReturnData());
        List<Map<String, Object>> actions = ((kd.bos.form.IClientViewProxy) view.getService(kd.bos.form.IClientViewProxy.class)).getActions();
        String url = (String) actions.get(actions.size() - 1).get("param");
        try (Workbook wb = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = wb.getSheetAt(0);
            // The error sheet keeps the title at index 3 with 错误信息 added as column 0, and each
            // input row's message sits on that row's own index.
            assertEquals("错误信息", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("组织根节点不允许设置委托组织", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("视图不存在", sheet.getRow(5).getCell(0).getStringCellValue());
            assertEquals("行政组织不存在", sheet.getRow(6).getCell(0).getStringCellValue());
            // The first E02 row passes with an empty message; only the later, conflicting E02 row
            // is flagged.
            assertEquals("", sheet.getRow(7).getCell(0).getStringCellValue());
            assertEquals("存在同一组织不同行指定了不同的委托组织", sheet.getRow(8).getCell(0).getStringCellValue());
            assertEquals("必录项为空", sheet.getRow(9).getCell(0).getStringCellValue());
            // The added message column shifts input column 2, the organisation code, to column 3.
            assertEquals("E02", sheet.getRow(5).getCell(3).getStringCellValue());
            assertEquals(2, wb.getNumberOfSheets());
        }
    }

    @Test
    void wrongTitleOrNoFileIsRefused() throws IOException {
        FormView view = open();
        // With no upload the click fails with 请先上传附件。, and a three-column title fails with the
        // template error.
        assertEquals("请先上传附件。", assertThrows(KDBizException.class, () -> FormRuntime.click(view, "btnok")).getMessage());
        FormRuntime.upload(view, "attachmentpanelap", upload(new String[]{"组织编码", "组织名称", "委托组织编码"}));
        assertEquals("模板错误，请下载正确模板。", assertThrows(KDBizException.class, () -> FormRuntime.click(view, "btnok")).getMessage());
        // A refused title raises no error-file tip.
        assertFalse(view.getNotifications().contains("tip: 导入出错，请查看导入错误详情。"));
    }
}
