/*
 * Data holder for one assignment of a template to an organization within a scheme. It records the
 * organization range, who assigned it and when, its order, and the entity ids removed from the
 * range. Two constructors take the same nine values in different orders and fill the same fields.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;
import java.util.List;

/**
 * 方案的分配记录（eb_templateorg）：模板（类型 0）或申请模板（类型 1）分配给组织及其范围，以及范围中移除的组织
 */
public class TebTemplateAssignOrg {
    private Long id;
    private Long templateId;
    /**
     * templateType is a plain string, and no value is checked here.
     */
    private String templateType;
    private Long orgId;
    /**
     * orgRange is held as text here, while ReportSchemeAssignService reads the stored orgrange as
     * an int.
     */
    private String orgRange;
    private Long allocatorId;
    private Date allocateTime;
    private Long schemeId;
    private int seq;
    /**
     * Neither constructor sets deleteEntity, so it stays null until setDeleteEntity is called, and
     * readers must allow for null.
     */
    private List<Long> deleteEntity;

    /**
     * Leaves every object field null and seq at 0.
     */
    public TebTemplateAssignOrg() {
    }

    /** 模板的分配记录 */
    public TebTemplateAssignOrg(Long id, Long templateId, Long orgId, String orgRange, Long allocatorId,
                                Date allocateTime, Long schemeId, int seq, String templateType) {
        this.id = id;
        this.templateId = templateId;
        this.orgId = orgId;
        this.orgRange = orgRange;
        this.allocatorId = allocatorId;
        this.allocateTime = allocateTime;
        this.schemeId = schemeId;
        this.seq = seq;
        this.templateType = templateType;
    }

    /** 申请模板的分配记录 */
    public TebTemplateAssignOrg(Long id, Long orgId, String orgRange, Long allocatorId, Date allocateTime,
                                Long schemeId, int seq, Long templateId, String templateType) {
        // Delegates to the other constructor, so both constructors always set exactly the same
        // fields.
        this(id, templateId, orgId, orgRange, allocatorId, allocateTime, schemeId, seq, templateType);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(String orgRange) {
        this.orgRange = orgRange;
    }

    public Long getAllocatorId() {
        return allocatorId;
    }

    public void setAllocatorId(Long allocatorId) {
        this.allocatorId = allocatorId;
    }

    public Date getAllocateTime() {
        return allocateTime;
    }

    public void setAllocateTime(Date allocateTime) {
        this.allocateTime = allocateTime;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<Long> getDeleteEntity() {
        return deleteEntity;
    }

    public void setDeleteEntity(List<Long> deleteEntity) {
        this.deleteEntity = deleteEntity;
    }
}
