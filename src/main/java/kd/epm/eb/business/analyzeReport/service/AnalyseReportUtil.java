/*
 * Opens report-section settings as a modal form from a budget template, passing along the
 * template's model and id.
 */
package kd.epm.eb.business.analyzeReport.service;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 分析报告：报告段落的设置页
 */
public class AnalyseReportUtil {

    /**
     * The object holds no state, so one shared instance serves all callers.
     */
    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 打开预算模板的报告段落设置页（eb_rptsection），带上体系和模板
     */
    public void openRptSectionForm4BgTemp(ITemplateModel templateModel, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rptsection");
        // The section form reads these two custom parameter keys, so the names must stay as they
        // are.
        parameter.setCustomParam("KEY_MODEL_ID", templateModel.getModelId());
        parameter.setCustomParam("templateId", templateModel.getTemplateIdLong());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
