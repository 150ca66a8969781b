/*
 * Runs the dimension relation import end to end: download the template, fill in rows, upload the
 * edited workbook and confirm. It then checks the stored relation entries and the error workbook.
 * The upload form opens as a child of the relation list, so it can read the serialized DimRelation
 * the test puts in the list's page cache. lastDownload picks the newest download action because
 * the test triggers two downloads.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;

class DimensionRelationUploadPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("dimensionrelation/model.json");
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * The list form must be open first and hold "dimRelation" in its page cache; its page id
     * becomes the upload form's parent page id.
     */
    private static FormView open() {
        IFormView list = FormRuntime.open("epm_dimensionrelationlist");
        list.getPageCache().put("dimRelation", SerializationUtils.serializeToBase64(new DimRelation(60L, "R01", List.of("Entity", "Account"))));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dimensionrelationupload");
        parameter.setParentPageId(list.getPageId());
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("currentNodeId", "60");
        parameter.setCustomParam("head", List.of("Entity", "Account"));
        parameter.setCustomParam("property", Map.of("Entity", "组织", "Account", "科目"));
        return (FormView) FormRuntime.open(parameter);
    }

    private static Workbook lastDownload(FormView view) throws Exception {
        List<Map<String, Object>> actions = ((IClientViewProxy) view.getService(IClientViewProxy.class)).getActions();
        // The last action is used because the template download and the later error download both
        // add actions. The action's param holds the temp cache key of the file.
        String url = (String) actions.get(actions.size() - 1).get("param");
        return WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    @Test
    void importWritesNewRelationsAndMarksFaultyCells() throws Exception {
        FormView view = open();
        FormRuntime.click(view, "btndownload");
        try (Workbook wb = lastDownload(view); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.getSheetAt(0);
            // The header row at index 2 shows each dimension by its property name, with an
            // asterisk in front.
            assertEquals("*组织", sheet.getRow(2).getCell(0).getStringCellValue());
            // Four data rows: a duplicated E01-A01 pair, a row with member E09 that the model does
            // not have, and the pair E02-A01.
            String[][] rows = {{"E01", "A01"}, {"E01", "A01"}, {"E09", "A01"}, {"E02", "A01"}};
            for (int r = 0; r < rows.length; r++) {
                // Data rows start at index 3, right after the header row.
                Row row = sheet.createRow(3 + r);
                row.createCell(0).setCellValue(rows[r][0]);
                row.createCell(1).setCellValue(rows[r][1]);
            }
            wb.write(out);
            FormRuntime.upload(view, "attachmentpanelap",
                    CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("import.xlsx", out.toByteArray(), 60));
        }
        FormRuntime.click(view, "btnok");

        // The count is 1: of the four rows, only E02-A01 counts as written. repeat is true because
        // the E01-A01 pair occurs more than once.
        assertEquals(Map.of("count", 1, "repeat", true), view.getReturnData());
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(60L, "eb_dimensionrelation");
        // The newly written E02-A01 entry comes before E01-A01 in the stored relation.
        assertEquals(List.of("E02-A01", "E01-A01"), relation.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("mem1") + "-" + e.getString("mem2")).collect(Collectors.toList()));
        try (Workbook errors = lastDownload(view)) {
            // The faulty E09 row sits at sheet row 5 in the error workbook. Its first cell gets a
            // comment naming the dimension and the missing member.
            assertEquals("维度“组织”的成员“E09”不存在。", errors.getSheetAt(0).getRow(5).getCell(0).getCellComment().getString().getString());
        }
    }
}
