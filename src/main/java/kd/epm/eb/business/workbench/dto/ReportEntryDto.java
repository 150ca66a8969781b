/*
 * Holds one row of the workbench report list as a serializable bean, so whole lists can go into
 * the page cache. The factory of fills the core report identity, scope and status from a
 * report-process record. Everything else (display names, process type, task, approval, rejection
 * and modification details) is set later through the setters. A dto built by of alone has those
 * fields null, and versionConstrast false.
 */
package kd.epm.eb.business.workbench.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * 工作台报表列表的一行：报表流程、模板、组织与审批信息
 */
public class ReportEntryDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ids from the report-process record. of reads them with getLong, so they are set even when
     * the source field is empty.
     */
    private Long reportProcessId;
    private Long templateId;
    /**
     * Template number and name are copied from the referenced template through dotted field paths.
     */
    private String templateNumber;
    private String templateName;
    /**
     * Never set by of. It stays null until a caller sets it.
     */
    private String templateType;
    private Long entityId;
    /**
     * Entity number and name are not read by of, so only entityId is present after it runs.
     */
    private String entityNumber;
    private String entityName;
    private Long versionId;
    private Long datatypeId;
    private Long periodId;
    /**
     * Process type, scheme, task package and task are not filled by of.
     */
    private ProcessTypeEnum processType;
    private Long schemeId;
    private Long taskPkgId;
    private Long taskId;
    /**
     * The raw status value copied by of. statusName is its display text, set separately.
     */
    private String status;
    private String statusName;
    /** 实际状态：与显示的状态不同时（如上报后又被打回）才有值。 */
    private String actualStatus;
    private String modelNumber;
    private String modelName;
    /**
     * Submission details are held as preformatted strings, not dates or ids.
     */
    private String submitDate;
    private String submitUser;
    private String submitEntity;
    /**
     * Approval details: approveBillId is a Long, while the other approval fields are strings.
     */
    private String approveDesc;
    private String approveBill;
    private Long approveBillId;
    private String auditType;
    private String auditor;
    private String splitBills;
    /**
     * Rejection opinion and whether the report was modified after rejection. rejectHasModify is a
     * String, not a boolean.
     */
    private String rejectOpinion;
    private String rejectHasModify;
    private String modifier;
    private String modifyDate;
    /**
     * A primitive boolean, so it defaults to false and is never null.
     */
    private boolean versionConstrast;

    /** {@link #of} 读取的报表（eb_reportprocess）字段 */
    public static final String PROCESS_FIELDS = "id,template,template.number,template.name,entity,period,version,datatype,status";

    /** 由报表（eb_reportprocess，至少查出 PROCESS_FIELDS）构造：报表、模板、组织、范围与状态 */
    public static ReportEntryDto of(DynamicObject process) {
        // Every value is read by name from the record, so the record must carry all of these
        // fields.
        ReportEntryDto dto = new ReportEntryDto();
        dto.setReportProcessId(process.getLong("id"));
        dto.setTemplateId(process.getLong("template"));
        dto.setTemplateNumber(process.getString("template.number"));
        dto.setTemplateName(process.getString("template.name"));
        dto.setEntityId(process.getLong("entity"));
        dto.setPeriodId(process.getLong("period"));
        dto.setVersionId(process.getLong("version"));
        dto.setDatatypeId(process.getLong("datatype"));
        dto.setStatus(process.getString("status"));
        return dto;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getTaskPkgId() {
        return taskPkgId;
    }

    public void setTaskPkgId(Long taskPkgId) {
        this.taskPkgId = taskPkgId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getActualStatus() {
        return actualStatus;
    }

    public void setActualStatus(String actualStatus) {
        this.actualStatus = actualStatus;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * The setter for statusName sits apart from its getter. Both touch only statusName.
     */
    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitUser() {
        return submitUser;
    }

    public void setSubmitUser(String submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(String submitEntity) {
        this.submitEntity = submitEntity;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getSplitBills() {
        return splitBills;
    }

    public void setSplitBills(String splitBills) {
        this.splitBills = splitBills;
    }

    public String getRejectOpinion() {
        return rejectOpinion;
    }

    public void setRejectOpinion(String rejectOpinion) {
        this.rejectOpinion = rejectOpinion;
    }

    public String getRejectHasModify() {
        return rejectHasModify;
    }

    public void setRejectHasModify(String rejectHasModify) {
        this.rejectHasModify = rejectHasModify;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public boolean isVersionConstrast() {
        return versionConstrast;
    }

    public void setVersionConstrast(boolean versionConstrast) {
        this.versionConstrast = versionConstrast;
    }
}
