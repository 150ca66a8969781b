/*
 * Checks two guards that POIExportCommand runs on a task before exporting. checkSheetName rewrites
 * the sheet names of the requests in place and returns a set of template ids.
 * checkExportTemplateIsPreview throws KDBizException when a template in the given set has not been
 * previewed.
 */
package kd.epm.eb.formplugin.report.excel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.FormRuntime;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

class POIExportCommandTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/export.json");
    }

    /**
     * Only the template id and the sheet name are set, and these are the only fields the two
     * checks are given to work with here.
     */
    private static ReportExportDataRequest request(long templateId, String sheetName) {
        ReportExportDataRequest request = new ReportExportDataRequest();
        request.setTemplateId(templateId);
        request.setSheetName(sheetName);
        return request;
    }

    @Test
    void sheetNamesAreCutTo31CharactersAndRepeatedNamesNumberedOutsideNewBatchExport() {
        String longName = "收入表收入表收入表收入表收入表收入表收入表收入表收入表收入表收入表";
        // The assertions read the same request objects after the call, so they see the names that
        // checkSheetName wrote into them.
        List<ReportExportDataRequest> requests = new ArrayList<>(List.of(request(60L, "收入表"), request(60L, "收入表"),
                request(61L, ""), request(62L, longName)));
        // The task is built without setNewBatchExport, which is the case where repeated names get
        // numbered.
        ReportExportTaskRequest task = new ReportExportTaskRequest(10L, 1L, requests);

        Set<Long> templates = new POIExportCommand().checkSheetName(task);

        assertEquals(Set.of(60L, 62L), templates);
        assertEquals("收入表1", requests.get(1).getSheetName());
        assertEquals("", requests.get(2).getSheetName());
        assertEquals(longName.substring(0, 31), requests.get(3).getSheetName());
    }

    @Test
    void aTemplateMustHaveBeenPreviewedBeforeItIsExported() {
        // Template 60 passes the check alone. Adding 62 makes it throw with a message asking for a
        // preview, a publish or a template upgrade before export.
        new POIExportCommand().checkExportTemplateIsPreview(new HashSet<>(Set.of(60L)));

        KDBizException e = assertThrows(KDBizException.class,
                () -> new POIExportCommand().checkExportTemplateIsPreview(new HashSet<>(Set.of(60L, 62L))));
        assertTrue(e.getMessage().contains("进行预览、发布或模板升级后再导出"));
    }
}
