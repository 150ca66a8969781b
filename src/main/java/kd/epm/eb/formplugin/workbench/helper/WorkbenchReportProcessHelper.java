/*
 * Answers state questions about the report open on a workbench report page. It reads the plugin's
 * page cache first and falls back to approval bill queries. The report id and status come from the
 * cache keys current_report_id and current_report_status, and the approval bill id comes from the
 * view. isReportCanEdit combines the read-only flag with the status, so every edit decision
 * follows one rule.
 */
package kd.epm.eb.formplugin.workbench.helper;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * 工作台报表页当前报表的状态：报表流程、审批单、是否只读、是否可编辑
 */
public class WorkbenchReportProcessHelper {

    private final WorkbenchReportPlugin formPlugin;

    public WorkbenchReportProcessHelper(WorkbenchReportPlugin formPlugin) {
        this.formPlugin = formPlugin;
    }

    private IPageCache getPageCache() {
        return formPlugin.getPageCache();
    }

    public WorkbenchReportPlugin getFormPlugin() {
        return formPlugin;
    }

    public Long getModelId() {
        return formPlugin.getModelId();
    }

    public Long getReportProcessId() {
        // The id is stored in the cache as a string and is meaningful only after the page has
        // written current_report_id.
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    public Long getApproveBillId() {
        return ApproveBillHelper.getAppBillIdFromPage(formPlugin.getView());
    }

    public ApproveBillInfo getApproveBillInfo() {
        Long approveBillId = getApproveBillId();
        // When there is no approval bill id, no query runs and the result is null, so callers must
        // check for null.
        return IDUtils.isEmptyLong(approveBillId) ? null : ApproveBillQuery.getInstance().getApproveBillInfo(approveBillId);
    }

    /**
     * 当前报表的状态编号（BgTaskStateEnum）
     */
    public String getReportProcessStatus() {
        String status = getPageCache().get("current_report_status");
        // A cached status wins even if it is stale; the query by report process id and approval
        // bill id runs only when the cache entry is missing.
        return status != null ? status : ApproveBillQuery.getInstance().getProcessStatusStr(getReportProcessId(), getApproveBillId());
    }

    /**
     * 报表设为只读（页面缓存 reportReadOnly 或状态为只读）
     */
    public Boolean isReportReadOnly() {
        // parseBoolean treats a missing entry as false, so only a stored "true" (in any case)
        // forces read-only on its own.
        return Boolean.parseBoolean(getPageCache().get("reportReadOnly"))
                || BgTaskStateEnum.READONLY.getNumber().equals(getReportProcessStatus());
    }

    /**
     * 模板设为只读
     */
    public boolean isRptReadonly() {
        AbstractReportPlugin reportPlugin = formPlugin.getReportProcessPlugin();
        // Boolean.TRUE.equals makes a null rptReadOnly flag count as not read-only.
        return reportPlugin != null && reportPlugin.getTemplateModel() != null
                && Boolean.TRUE.equals(reportPlugin.getTemplateModel().getTemplateBaseInfo().getRptReadOnly());
    }

    /**
     * 未提交、暂存或打回的报表可编辑
     */
    public boolean isReportCanEdit() {
        String status = getReportProcessStatus();
        // isReportReadOnly reads the status again, so an uncached status costs two queries.
        // Example: status TEMPSAVE with no reportReadOnly entry gives true; the same status with
        // reportReadOnly "true" gives false.
        return !isReportReadOnly() && (BgTaskStateEnum.UNPREPARED.getNumber().equals(status)
                || BgTaskStateEnum.TEMPSAVE.getNumber().equals(status) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status));
    }
}
