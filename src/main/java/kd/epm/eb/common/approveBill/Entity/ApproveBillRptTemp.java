/*
 * Mutable serializable bean describing one report inside an approval bill. It holds the report and
 * its template, the task list, subtask and organization it belongs to, its status, the bill that
 * lists it, and an approval note. Every field is a wrapper or a string and starts null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 审批单中的一张报表
 */
public class ApproveBillRptTemp implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long rptId;
    /**
     * Several reports may share a template, and ApproveBillCommon.getTempIds collapses these into
     * distinct ids.
     */
    private Long tempId;
    private String tempName;
    private String rptType;
    private Long taskListId;
    private Long subTaskId;
    private Long orgId;
    /**
     * Status is a string code, and no conversion to a number happens in this class.
     */
    private String status;
    /**
     * Id of the bill that lists this report.
     */
    private Long approveBillId;
    private String approveDesc;

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }
}
