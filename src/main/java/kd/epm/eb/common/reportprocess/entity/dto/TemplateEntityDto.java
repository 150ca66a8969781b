/*
 * Pairs a template with an organization and the range code used to expand that organization, plus
 * an optional set of organizations to drop from the expansion. Only templateId, entityId and range
 * are final, and only they take part in equals and hashCode. deleteEntity can therefore be set
 * after the object is put in a hash set without changing its bucket.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Objects;
import java.util.Set;

/**
 * 分配记录中的模板、组织及其范围（RangeEnum 的值），以及范围中移除的组织
 */
public class TemplateEntityDto {
    private final Long templateId;
    private final Long entityId;
    private final int range;
    /**
     * Null until set; ReportProcessAggService treats null as meaning nothing is removed.
     */
    private Set<Long> deleteEntity;

    public TemplateEntityDto(Long templateId, Long entityId, int range) {
        this.templateId = templateId;
        this.entityId = entityId;
        this.range = range;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public int getRange() {
        return range;
    }

    public Set<Long> getDeleteEntity() {
        return deleteEntity;
    }

    public void setDeleteEntity(Set<Long> deleteEntity) {
        this.deleteEntity = deleteEntity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TemplateEntityDto)) {
            return false;
        }
        TemplateEntityDto that = (TemplateEntityDto) o;
        return range == that.range && Objects.equals(templateId, that.templateId) && Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateId, entityId, range);
    }
}
