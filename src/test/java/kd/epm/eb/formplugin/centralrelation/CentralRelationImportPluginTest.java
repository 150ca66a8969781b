/*
 * Tests the central relation import dialog for model 10, range 70 and scheme 80. uploadFilled
 * downloads the generated template through the client action queue, writes data rows under its
 * header rows and uploads the result. Clicking OK then takes one of two paths. It either returns
 * one CentralRelationRecord per row as return data, or returns nothing and offers an error
 * workbook listing every fault per row. In the rows given, the odd columns stay empty; status and
 * enable date come at columns 10 and 11.
 */
package kd.epm.eb.formplugin.centralrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;

class CentralRelationImportPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("centralrelation/model.json");
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_centralrelationimport");
        parameter.setCustomParam("model", 10L);
        // The scheme id is copied into each record; the range is checked again when OK is clicked
        // (see the last test).
        parameter.setCustomParam("centralRangeId", 70L);
        parameter.setCustomParam("centralSchemeId", 80L);
        return (FormView) FormRuntime.open(parameter);
    }

    private static String lastDownload(FormView view) {
        List<Map<String, Object>> actions = ((IClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        // The latest client action is taken to be the download just issued, and its param is the
        // temp-file cache key.
        return (String) actions.get(actions.size() - 1).get("param");
    }

    /** Downloads the import template, fills its data rows and uploads it. */
    private static void uploadFilled(FormView view, String[]... rows) throws IOException {
        FormRuntime.click(view, "btndownload");
        try (Workbook wb = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(lastDownload(view)));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // Data starts at row index 3, below the template's header rows; the error file
                // later keeps the same layout.
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    // A null leaves the cell uncreated, so that column stays blank.
                    if (rows[r][c] != null) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            wb.write(out);
            FormRuntime.upload(view, "attachmentpanelap",
                    CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("import.xlsx", out.toByteArray(), 60));
        }
    }

    @Test
    void importReturnsOneRecordPerRow() throws Exception {
        FormView view = open();
        // Status "禁用" comes out as isStatus false, and the single date is the enable date.
        uploadFilled(view, new String[]{"E01", null, "A01", null, "CC01;CC", null, "East", null, "CC001", null, "禁用", "2024-01-15"});
        FormRuntime.click(view, "btnok");

        List<CentralRelationRecord> records = (List<CentralRelationRecord>) view.getReturnData();
        assertEquals(1, records.size());
        CentralRelationRecord record = records.get(0);
        assertEquals(102L, record.getEntityId());
        assertEquals(80L, record.getSchemeId());
        assertEquals(false, record.isStatus());
        assertEquals("2024-01-15", new SimpleDateFormat("yyyy-MM-dd").format(record.getEnableDate()));
        // Only an enable date was given, so the disable date stays null.
        assertNull(record.getDisableDate());
        // Each condition is written as id:scope:isProp; account A01 becomes 202:10:false. The cost
        // center cells give three conditions, the last of which is a property.
        assertEquals(List.of("202:10:false"), describe(record.getCentralDimMemberInfo().get("Account")));
        assertEquals(List.of("302:10:false", "301:50:false", "22:10:true"), describe(record.getCentralDimMemberInfo().get("CC")));
    }

    @Test
    void enableDateInAnotherFormatIsRefused() throws Exception {
        FormView view = open();
        uploadFilled(view, new String[]{"E01", null, "A01", null, null, null, null, null, null, null, "禁用", "2024/01/15"});
        // A slash-separated date is refused with an exception that names the value, and nothing is
        // returned.
        assertEquals("启用日期“2024/01/15”格式不正确。", assertThrows(KDBizException.class, () -> FormRuntime.click(view, "btnok")).getMessage());
        assertNull(view.getReturnData());
    }

    private static List<String> describe(List<MemberCondition> conditions) {
        // Joining id, scope and isProp lets a whole condition list be compared in one assertion.
        return conditions.stream().map(c -> c.getId() + ":" + c.getScope() + ":" + c.isProp()).collect(Collectors.toList());
    }

    @Test
    void faultyRowsGiveAnErrorFile() throws Exception {
        FormView view = open();
        // Row 1 has unknown entity E09, an account outside the scheme's range, unknown view CC009
        // and an unaccepted status. Row 2 has unknown account A09 and property West, with status
        // left blank, which is not reported.
        uploadFilled(view,
                new String[]{"E09", null, "A02", null, "CC01", null, null, null, "CC009", null, "开启"},
                new String[]{"E01", null, "A09", null, null, null, "West", null, "CC001"});
        FormRuntime.click(view, "btnok");

        assertNull(view.getReturnData());
        assertTrue(view.getNotifications().contains("tip: 导入出错，请查看导入错误详情。"), view.getNotifications().toString());
        try (Workbook wb = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(lastDownload(view)))) {
            Sheet sheet = wb.getSheetAt(0);
            // The error file puts its header "错误信息" at row 2 and each row's messages, joined by
            // ";", in column 0 from row 3. The row's own values move one column right, so E01 is
            // in column 1.
            assertEquals("错误信息", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("归口组织的成员“E09”不存在。;维度“科目”的成员“A02”不在当前归口方案对应的归口管理范围内。;"
                    + "维度“成本中心”的视图“CC009”不存在。;请按要求填写状态。", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("维度“科目”的成员“A09”不存在。;维度“成本中心”的属性“West”不存在。", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("E01", sheet.getRow(4).getCell(1).getStringCellValue());
        }
    }

    @Test
    void fileNotMatchingTheRangeIsRefused() throws Exception {
        FormView view = open();
        // The file is built from range 70's template, then the param is switched to 75 before OK,
        // so the format check fails and only a tip is shown.
        EntityStore.loadSeedResource("centralrelation/other-range.json");
        uploadFilled(view, new String[]{"E01", null, "A01"});
        view.getFormShowParameter().setCustomParam("centralRangeId", 75L);
        FormRuntime.click(view, "btnok");
        assertTrue(view.getNotifications().contains("tip: 上传的文件格式不正确，请下载正确格式的模板。"), view.getNotifications().toString());
        assertNull(view.getReturnData());
    }
}
