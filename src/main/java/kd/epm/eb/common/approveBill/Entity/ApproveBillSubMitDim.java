/*
 * Serializable bean carrying the dimension scope of an approval submission. It records which
 * templates are submitted, the model and business model, one member each for organization, view,
 * data type, version and year-period, and the commit type. Data type, version and year-period are
 * each held both as an id and as a number. The setters change each value independently, so callers
 * must keep every id and number pair consistent. All fields start null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.List;

/**
 * 审批单提交的维度范围
 */
public class ApproveBillSubMitDim implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The setter stores the given list itself, so later changes made by the caller show through.
     * ApproveBillCommon.getTempIds produces a list of this kind.
     */
    private List<Long> tempIds;
    private Long modelId;
    private Long bizModelId;
    private Long orgId;
    private Long viewId;
    private Long dataTypeId;
    private String dataTypeNumber;
    private Long versionId;
    private String versionNumber;
    private Long yearPeriodId;
    private String yearPeriodNumber;
    /**
     * A free string, with no values defined in this class.
     */
    private String commitType;

    public List<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(List<Long> tempIds) {
        this.tempIds = tempIds;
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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public String getYearPeriodNumber() {
        return yearPeriodNumber;
    }

    public void setYearPeriodNumber(String yearPeriodNumber) {
        this.yearPeriodNumber = yearPeriodNumber;
    }

    public String getCommitType() {
        return commitType;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }
}
