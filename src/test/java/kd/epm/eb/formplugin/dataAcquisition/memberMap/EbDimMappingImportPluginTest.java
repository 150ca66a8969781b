/*
 * Tests the dialog that imports member mappings for dimension Entity of model 10 from an uploaded
 * xlsx. open passes the model, dimension, business entity and a Base64 map of message templates.
 * upload writes the plugin's own header as sheet row 0 with the given rows beneath it, saves the
 * workbook to the temp-file cache and uploads its url to the attachment panel. btnok either saves
 * all rows and closes with "success", or notifies every error, saves nothing and stays open.
 */
package kd.epm.eb.formplugin.dataAcquisition.memberMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class EbDimMappingImportPluginTest {

    @BeforeEach
    void seed() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("dataintegration/dimmapping.json");
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_ebdimmappingimport");
        parameter.setCustomParam("model", 10L);
        parameter.setCustomParam("dimension", "Entity");
        parameter.setCustomParam("bizentity", "bos_org");
        // The memberNotExist template takes the row in {0} and the member number in {1}. The first
        // data row sits at sheet index 1 and is reported as row 2, as the unknown-member test
        // expects.
        parameter.setCustomParam("importMessageMap", SerializationUtils.serializeToBase64(new HashMap<>(
                Collections.singletonMap("memberNotExist", "row {0}: no member {1}"))));
        return (FormView) FormRuntime.open(parameter);
    }

    private static String upload(FormView view, String[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            // all has one more slot than rows: index 0 holds the header, and arraycopy places the
            // row arrays at indexes 1 to n.
            String[][] all = new String[rows.length + 1][];
            all[0] = EbDimMappingImportPlugin.getHeadInfo();
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    row.createCell(c).setCellValue(all[r][c]);
                }
            }
            workbook.write(out);
            // The cache returns a url for the bytes with a timeout of 60, and that url is what the
            // upload event carries.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("map.xlsx", out.toByteArray(), 60);
            FormRuntime.upload(view, "attachmentpanelap", url);
            return url;
        }
    }

    private static DynamicObjectCollection mappings() {
        // Results are ordered by biznumber, so indexes 0 and 1 are stable across runs.
        return QueryServiceHelper.query("eb_ebdimmembermap", "biznumber,membernumber", new QFilter("model", "=", 10L).toArray(), "biznumber");
    }

    @Test
    void importsTheMappingsOverwritingTheSameBizDataAndCloses() throws Exception {
        FormView view = open();
        upload(view, new String[]{"Sales", "ORG01", "Sales dept", "E01"}, new String[]{"Factory", "ORG02", "Plant", "E02"});
        FormRuntime.click(view, "btnok");

        DynamicObjectCollection saved = mappings();
        // The seed already holds one mapping with the same business data as one uploaded row. That
        // row overwrites it, so 1 + 2 - 1 = 2 rows remain.
        assertEquals(2, saved.size());
        assertEquals("E01", saved.get(0).getString("membernumber"));
        assertEquals("E02", saved.get(1).getString("membernumber"));
        assertEquals("success", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void unknownMemberKeepsTheDialogOpenAndSavesNothing() throws Exception {
        FormView view = open();
        upload(view, new String[]{"Factory", "ORG02", "Nowhere", "E99"});
        FormRuntime.click(view, "btnok");

        // Each error line ends with a newline, and the one bad row gives exactly one line.
        assertTrue(view.getNotifications().contains("error: row 2: no member E99\n"));
        assertFalse(view.isClosed());
        // Only the seeded mapping remains, so a failed import stores none of its rows.
        assertEquals(1, mappings().size());
    }

    @Test
    void withoutAFileAsksForData() {
        FormView view = open();
        // With no file uploaded, btnok throws KDBizException instead of notifying.
        KDBizException e = assertThrows(KDBizException.class, () -> FormRuntime.click(view, "btnok"));
        assertEquals("请导入数据。", e.getMessage());
    }
}
