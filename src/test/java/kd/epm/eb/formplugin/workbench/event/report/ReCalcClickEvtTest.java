package kd.epm.eb.formplugin.workbench.event.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.launcher.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;

/**
 * The workbench report page of model 10 showing report process 70 of 华东公司, made from template T01 收入表.
 */
class ReCalcClickEvtTest {

    @Test
    void recalculateOpensTheRuleExecutionListOfTheCurrentReport() {
        FormRuntime.reset();
        EntityStore.loadSeedResource("report/export.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_workbenchreport");
        parameter.setCustomParam("model", "10");
        IFormView view = FormRuntime.open(parameter);
        ReportEntryDto report = new ReportEntryDto();
        report.setReportProcessId(70L);
        report.setTemplateId(60L);
        view.getPageCache().put("reportListCache", SerializationUtils.serializeToBase64(new ArrayList<>(List.of(report))));
        view.getPageCache().put("current_report_id", "70");
        view.getPageCache().put("current_org", "1003");

        FormRuntime.itemClick(view, "toolbarap", "btn_recalc");

        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        assertEquals("eb_reportruleexeccase", shown.getFormId());
        assertEquals((Object) 10L, shown.getCustomParam("modelId"));
        assertEquals("T01-收入表", shown.getCustomParam("template"));
        assertEquals((Object) 40L, shown.getCustomParam("bizModelId"));
        assertEquals((Object) 1003L, shown.getCustomParam("entityId"));
        assertEquals((Object) 70L, shown.getCustomParam("reportProcessId"));
    }
}
