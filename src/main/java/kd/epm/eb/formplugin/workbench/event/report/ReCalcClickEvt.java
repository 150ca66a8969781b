/*
 * Handles the recalculation button on a report page by opening a modal list of rule execution
 * records for the current model, template, business model, organization and report process, with
 * the close result routed back to the report process plugin.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class ReCalcClickEvt  extends AbstractReportClickEvt{
    public ReCalcClickEvt(String cmdTxt, IFormView viewProxy, IFormPlugin parentPlugin) {
        super(cmdTxt, viewProxy, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // No precondition is checked, so execution always proceeds.
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // Only the first report entry is used, so the list must hold at least one entry; on the
        // report page it holds the single current report.
        ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", param.getModelId());
        // The template is passed as number and name joined by a hyphen, for example number T01 and
        // name Budget give "T01-Budget".
        formShowParameter.setCustomParam("template",getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getNumber()+"-"+ getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getName());
        formShowParameter.setCustomParam("bizModelId",getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("entityId", param.getOrgId());
        formShowParameter.setCustomParam("reportProcessId", reportEntryDto.getReportProcessId());

        formShowParameter.setFormId("eb_reportruleexeccase");
        formShowParameter.setCaption(ResManager.loadKDString("规则执行记录列表","BgTaskExecutePlugin_excel_13", "epm-eb-formplugin"));
        // The action id "reportRuleExec" lets the report process plugin recognise this dialog when
        // it closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(getReportProcessPlugin(),"reportRuleExec"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        getFormView().showForm(formShowParameter);

        return null;
    }
}
