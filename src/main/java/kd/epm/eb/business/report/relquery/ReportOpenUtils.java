/*
 * Opens a report process in a new main tab, either on the editing page or on the workbench. Both
 * paths share one builder, which sets the form id, the tab style, the process id and type, and the
 * dimension-to-member map serialized as JSON. The editing path also adds the open source, the
 * float rows and an optional page id. Each method returns the page id so the caller can refer to
 * the opened tab.
 */
package kd.epm.eb.business.report.relquery;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 打开报表流程的报表：编制页面（eb_reportprocessview）或工作台（eb_workbench），定位到给出的维度成员。
 */
public class ReportOpenUtils {

    private ReportOpenUtils() {
    }

    /**
     * @return 打开的页面id
     */
    public static String openReoprt(IFormView view, ReportProcessPojo pojo, Map<String, String> dimensionAndMemberNumberMap,
                                    String openSourceParam, String floatRows, String targetPageId) {
        FormShowParameter showParameter = showParameter("eb_reportprocessview", pojo, dimensionAndMemberNumberMap);
        showParameter.setCustomParam("openSource", openSourceParam);
        showParameter.setCustomParam("floatRows", floatRows);
        // With a null target the page id is left to FormShowParameter; either way, the value is
        // read back after showForm and returned.
        if (targetPageId != null) {
            showParameter.setPageId(targetPageId);
        }
        view.showForm(showParameter);
        return showParameter.getPageId();
    }

    public static String openReoprtOnWorkBench(IFormView view, ReportProcessPojo pojo, Map<String, String> dimensionAndMemberNumberMap) {
        FormShowParameter showParameter = showParameter("eb_workbench", pojo, dimensionAndMemberNumberMap);
        view.showForm(showParameter);
        return showParameter.getPageId();
    }

    private static FormShowParameter showParameter(String formId, ReportProcessPojo pojo, Map<String, String> dimensionAndMemberNumberMap) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("reportProcessId", pojo.getReportProcessIdLong());
        showParameter.setCustomParam("processType", pojo.getReportProcessTypeString());
        // The map travels as a JSON string, so the opened form must parse it back; a null map is
        // serialized as JsonUtils renders null.
        showParameter.setCustomParam("dimensionAndMemberNumberMap", JsonUtils.getJsonString(dimensionAndMemberNumberMap));
        return showParameter;
    }
}
