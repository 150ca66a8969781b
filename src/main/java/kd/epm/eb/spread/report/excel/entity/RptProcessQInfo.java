/*
 * Immutable, serializable query key for report processes, holding template, period, version, data
 * type and view ids. All ids are fixed at construction and may be null, since no checks are made.
 */
package kd.epm.eb.spread.report.excel.entity;

import java.io.Serializable;

/**
 * 查报表流程的条件：模板、期间、版本、数据类型及组织视图
 */
public class RptProcessQInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long templateId;
    private final Long periodId;
    private final Long versionId;
    private final Long dataTypeId;
    private final Long viewId;

    /**
     * The argument order is template, period, version, data type, view. Because all five are Long,
     * swapped arguments still compile.
     */
    public RptProcessQInfo(Long templateId, Long periodId, Long versionId, Long dataTypeId, Long viewId) {
        this.templateId = templateId;
        this.periodId = periodId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
        this.viewId = viewId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getViewId() {
        return viewId;
    }
}
