/*
 * Holds one central-relation record: the scheme and entity ids, member conditions per dimension,
 * enabled status, enable and disable dates, and the last modifier with the modification date. Only
 * the condition map is created up front. Every other field starts as null or false until its
 * setter runs.
 */
package kd.epm.eb.common.centralrelation;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 一条归口关系：归口组织及其归口的各维度成员（或属性值）条件、状态、启用和禁用日期
 */
public class CentralRelationRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;
    private Long entityId;
    /**
     * LinkedHashMap keeps dimensions in the order they were first added. Adding a dimension again
     * replaces its list without moving its position.
     */
    private final Map<String, List<MemberCondition>> centralDimMemberInfo = new LinkedHashMap<>(4);
    private boolean status;
    private Date enableDate;
    private Date disableDate;
    private Long modifier;
    private Date modifyDate;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /**
     * 维度编码 → 该维度的成员条件
     */
    public Map<String, List<MemberCondition>> getCentralDimMemberInfo() {
        // Returns the live map, so a caller's changes alter this record.
        return centralDimMemberInfo;
    }

    public void addCentralDimMemberInfo(String dimNumber, List<MemberCondition> conditions) {
        // The list is stored as given, not copied.
        centralDimMemberInfo.put(dimNumber, conditions);
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
