/*
 * Opens the report page of the first report row through the main page helper and tests two of its
 * toolbar actions. Recalculate opens the rule execution list with the report's ids and redraws the
 * sheet from the cube once that list closes. Batch export from the report page prefills the export
 * page with the report's page members and writes the organisation's workbook.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.formplugin.workbench.event.main.BatchExportClickEvtTest;

/**
 * The workbench report page of report process 70 (华东公司, template T01 收入表, FY2026), opened from the report
 * list of the workbench main page.
 */
class ReCalcClickEvtTest {

    @BeforeEach
    void setUp() {
        FormRuntime.reset();
        RequestContext.get().setCurrUserId(1L);
        EntityStore.loadSeedResource("report/export.json");
        EntityStore.loadSeedResource("report/manager.json");
    }

    /**
     * Reuses the range and organisation set by openWorkbench, then follows the report name link of
     * row 0.
     */
    private static IFormView openReport() {
        IFormView main = BatchExportClickEvtTest.openWorkbench();
        FormRuntime.hyperLinkClick(main, "billlist_entity", "reportname", 0);
        return FormRuntime.child(main, "eb_workbenchreport");
    }

    @Test
    void recalculateOpensTheRuleExecutionListOfTheReportAndItsClosingRedrawsTheSheet() {
        IFormView view = openReport();
        assertTrue(FormRuntime.describe(view).contains("[产品收入, 100], [服务收入, 30]"));

        FormRuntime.itemClick(view, "toolbarap", "btn_recalc");
        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        assertEquals("eb_reportruleexeccase", shown.getFormId());
        // The cast to Object selects the assertEquals(Object, Object) overload, so the Long custom
        // param is compared with the boxed 10L.
        assertEquals((Object) 10L, shown.getCustomParam("modelId"));
        assertEquals("T01-收入表", shown.getCustomParam("template"));
        assertEquals((Object) 40L, shown.getCustomParam("bizModelId"));
        assertEquals((Object) 1003L, shown.getCustomParam("entityId"));
        assertEquals((Object) 70L, shown.getCustomParam("reportProcessId"));

        // the rules run meanwhile write 12 at 服务收入
        try (OlapConnection cube = new OlapConnection("M01_DS01")) {
            // The cell is addressed by one member number per dimension and saved in the money
            // field. try-with-resources closes the connection before the child list closes.
            cube.save(Map.of("Entity", "E0101", "Account", "A0102", "BudgetPeriod", "FY2026", "Version", "V1",
                    "DataType", "Budget", "Metric", "Money"), FacTabFieldDefEnum.FIELD_MONEY.getField(), new BigDecimal(12));
        }
        // Closing the rule execution child with no return data is what makes the report page
        // redraw.
        FormRuntime.closeChild(view, "reportRuleExec", null);
        String describe = FormRuntime.describe(view);
        // Only the text from 150 characters before the last showSheet onward is searched, so the
        // first draw, which showed 30, cannot satisfy the check.
        assertTrue(describe.substring(describe.lastIndexOf("showSheet") - 150).contains("[产品收入, 100], [服务收入, 12]"), describe);
    }

    @Test
    void batchExportOfTheReportPageWritesTheWorkbookOfItsOrganisation() throws IOException {
        IFormView view = openReport();
        FormRuntime.itemClick(view, "toolbarap", "btn_batch_export_rpt");
        IFormView export = FormRuntime.child(view, "bgm_reportbatchexport");
        // Row 1 of the page dimension entry carries the report's period FY2026.
        assertEquals("FY2026", export.getModel().getValue("pagedimmembernumber", 1));

        FormRuntime.itemClick(export, "toolbarap", "btn_export");
        FormRuntime.confirm(export, "exportDataConfirm", MessageBoxResult.Yes);
        // Row 2, column B holds 130, the total of the detail values 100 and 30 shown on the report
        // page.
        assertEquals(130.0, BatchExportClickEvtTest.downloaded(export).get("华东公司.xlsx").getSheet("收入表_华东公司")
                .getRow(2).getCell(1).getNumericCellValue());
    }
}
