/*
 * Drives eb_custompropertyimport for dimension 13 of model 10 through an Excel round trip. The
 * template is downloaded from the temp file cache, data rows are written into it with Apache POI,
 * and the file is uploaded back before btnok imports it. New properties and values are saved in
 * dseq order. Faulty rows come back in an error workbook, which is fetched the same way as the
 * template. An update mode renames existing values. values() lists a property's values as
 * number:name:dseq, sorted by dseq.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class CustomPropertyImportTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("importplugin/properties.json");
        RequestContext.get().setCurrUserId(1L);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_custompropertyimport");
        parameter.setParentPageId(FormRuntime.open("eb_dimensionmanagerlist").getPageId());
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("dimensionId", 13L);
        return (FormView) FormRuntime.open(parameter);
    }

    /**
     * Each download shows up as a client action whose param is a temp-file URL. Only the last
     * action is read, so this must run right after the download it is meant to fetch.
     */
    private static Workbook lastDownload(FormView view) throws Exception {
        List<Map<String, Object>> actions = ((IClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        String url = (String) actions.get(actions.size() - 1).get("param");
        return WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    /** Downloads the template, fills its data rows and uploads it. */
    private static void uploadFilled(FormView view, String[]... rows) throws Exception {
        FormRuntime.click(view, "btndownload");
        try (Workbook wb = lastDownload(view); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // Data rows are written from sheet row index 3 on, leaving rows 0 to 2 as the
                // template made them. Cells fill from column 0 in the order given.
                Row row = sheet.createRow(3 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            // The filled workbook is stored back in the temp file cache, and its URL is uploaded
            // to the attachment panel.
            FormRuntime.upload(view, "attachmentpanelap",
                    CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("import.xlsx", out.toByteArray(), 60));
        }
    }

    private static List<String> values(String propertyNumber) {
        return QueryServiceHelper.query("eb_custompropertyvalue", "number,name,dseq",
                new QFilter("property.number", "=", propertyNumber).toArray(), "dseq").stream()
                .map(v -> v.getString("number") + ":" + v.getString("name") + ":" + v.getInt("dseq")).collect(Collectors.toList());
    }

    @Test
    void addNewSavesValidRowsAndReturnsTheFaultyOnes() throws Exception {
        FormView view = open();
        // Of the four rows, West and the new Color property with Red import. The East row is
        // refused because East already exists, and the Level row is refused because the property
        // is already on the organisation dimension.
        uploadFilled(view, new String[]{"Area", "地区", "West", "华西"}, new String[]{"Color", "颜色", "Red", "红"},
                new String[]{"Area", "地区", "East", "华东二"}, new String[]{"Level", "级别", "L1", "一级"});
        FormRuntime.click(view, "btnok");

        // East keeps its seeded name 华东 at dseq 1 and is not renamed to 华东二, while West is
        // appended at dseq 2.
        assertEquals(List.of("East:华东:1", "West:华西:2"), values("Area"));
        DynamicObject color = QueryServiceHelper.queryOne("eb_customproperty", "type,dseq,dimension",
                new QFilter("number", "=", "Color").toArray());
        assertEquals("1", color.getString("type"));
        // The new property Color is saved at dseq 2 on dimension 13 with type "1", and its first
        // value Red gets dseq 1.
        assertEquals(2, color.getInt("dseq"));
        assertEquals(13L, color.getLong("dimension"));
        assertEquals(List.of("Red:红:1"), values("Color"));
        assertTrue(view.getNotifications().contains("tip: 数据导入错误，请查看详情。"), view.getNotifications().toString());
        try (Workbook errors = lastDownload(view)) {
            Sheet sheet = errors.getSheetAt(0);
            // The refused rows keep their sheet rows, 5 and 6. The reason sits in column 0 and the
            // uploaded cells are shifted one column right, as Level in column 1 shows.
            assertEquals("属性值编码已存在。", sheet.getRow(5).getCell(0).getStringCellValue());
            assertEquals("组织维度已存在相同编码的自定义属性。", sheet.getRow(6).getCell(0).getStringCellValue());
            assertEquals("Level", sheet.getRow(6).getCell(1).getStringCellValue());
        }
    }

    @Test
    void addNewFromTwoFilesSavesEachValueOnce() throws Exception {
        FormView view = open();
        uploadFilled(view, new String[]{"Color", "颜色", "Red", "红"});
        // Two uploads before a single btnok are both imported, so Red gets dseq 1 and Blue gets
        // dseq 2, each saved once.
        uploadFilled(view, new String[]{"Color", "颜色", "Blue", "蓝"});
        FormRuntime.click(view, "btnok");
        assertEquals(List.of("Red:红:1", "Blue:蓝:2"), values("Color"));
    }

    @Test
    void updateRenamesAValueAndRefusesAWrongTemplate() throws Exception {
        FormView view = open();
        // Setting radiogroupfield to "2" switches to update, where an existing value's name is
        // replaced rather than refused.
        FormRuntime.setValue(view, "radiogroupfield", "2");
        uploadFilled(view, new String[]{"Area", "地区", "East", "华东区"});
        FormRuntime.click(view, "btnok");
        assertEquals(List.of("East:华东区:1"), values("Area"));
        // After the update, the form returns "importPage" as its return data.
        assertEquals("importPage", view.getReturnData());

        FormView other = open();
        // A fresh form with no upload refuses btnok and asks for a data file to be uploaded.
        assertEquals("请上传要导入的数据文件。", assertThrows(KDBizException.class, () -> FormRuntime.click(other, "btnok")).getMessage());
    }
}
