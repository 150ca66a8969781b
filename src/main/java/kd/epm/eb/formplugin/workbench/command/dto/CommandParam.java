/*
 * A serializable holder for the scope a workbench toolbar command acts on: model, business model,
 * data type, version, period, org view, org and the report entries to act on.
 * AbstractReportClickEvt.execute fills it through the report command helpers, then passes the same
 * instance to the command's check and to its execution.
 */
package kd.epm.eb.formplugin.workbench.command.dto;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;

/**
 * 工作台命令参数：模型、体系范围、组织与选中的报表
 */
public class CommandParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so it reads false until something sets it; its accessors are isReportPage and
     * setIsReportPage.
     */
    private boolean isReportPage;
    /**
     * The ids are boxed Long, so any of them is null when the page did not supply it.
     */
    private Long modelId;
    private Long bizModelId;
    private Long datatypeId;
    private Long versionId;
    private Long periodId;
    private Long orgViewId;
    private Long orgId;
    /**
     * On the main page, execute sets this to the list view selection after the rest of the scope
     * is built.
     */
    private List<ReportEntryDto> rptEntryDtoList;

    public boolean isReportPage() {
        return isReportPage;
    }

    public void setIsReportPage(boolean isReportPage) {
        this.isReportPage = isReportPage;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<ReportEntryDto> getRptEntryDtoList() {
        return rptEntryDtoList;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public void setRptEntryDtoList(List<ReportEntryDto> rptEntryDtoList) {
        this.rptEntryDtoList = rptEntryDtoList;
    }
}
