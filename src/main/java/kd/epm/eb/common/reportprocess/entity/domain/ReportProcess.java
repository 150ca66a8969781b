/*
 * Serializable snapshot of one eb_reportprocess row, filled column by column in
 * ReportProcessServiceImpl.toReportProcess and handed to callers as a plain bean. Every id is a
 * boxed Long, so an unset field is null rather than zero. The status field keeps the raw string
 * code from the table.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;

/**
 * 报表流程（eb_reportprocess）：某组织在某期间、版本、数据类型下的一张报表
 */
public class ReportProcess implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private Long templateId;
    private Long entityId;
    /**
     * Organization view of the entity, read from the entityview column; the other ids come from
     * the model, template, entity, period, version and datatype columns.
     */
    private Long entityViewId;
    private Long periodId;
    private Long versionId;
    private Long dataTypeId;
    /**
     * Raw status code as stored; it is the same column that ReportProcessAggService filters
     * against BgTaskStateEnum numbers.
     */
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
