/*
 * Carries one combination of model, organization view, period, data type and version, together
 * with the template and organization pairs to check under it. Every field except schemeId is final
 * and set in the constructor. ReportProcessAggService builds one request per period, data type and
 * version triple and uses yearId as the period filter.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

/**
 * 一次下达（体系、组织视图、预算期间、数据类型、版本）涉及的报表实例：各模板与组织
 */
public class BaseRptProcessRequest {
    private final Long modelId;
    private final Long orgViewId;
    private final Long yearId;
    private final Long dataTypeId;
    private final Long versionId;
    /**
     * Held by reference: the requests built by createDeleteRptProcessRequestV2 all share the same
     * list, so changing it affects every one of them.
     */
    private final List<TemplateEntityDto> templateEntities;
    private Long schemeId;

    public BaseRptProcessRequest(Long modelId, Long orgViewId, Long yearId, Long dataTypeId, Long versionId,
                                 List<TemplateEntityDto> templateEntities) {
        this.modelId = modelId;
        this.orgViewId = orgViewId;
        this.yearId = yearId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntities = templateEntities;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public List<TemplateEntityDto> getTemplateEntities() {
        return templateEntities;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }
}
