/*
 * Data holder for a report scheme and its assignment records, with getters and setters only. No
 * value is validated here, and allocateRecords is the caller's list as set, not copied and
 * possibly null.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 报表方案（eb_rptscheme）及其分配记录
 */
public class TebScheme {
    /**
     * id is a primitive long and reads 0 until set, while the other ids are boxed Long values that
     * read null until set.
     */
    private long id;
    private String number;
    /**
     * The name is an ILocaleString, so it can hold a value for each language.
     */
    private ILocaleString name;
    private Long modelId;
    private Long bizRangeId;
    private Long orgViewId;
    private Long groupId;
    /**
     * status is a free string; this class does not check it against any allowed values.
     */
    private String status;
    /**
     * applyscope is likewise an unchecked string.
     */
    private String applyscope;
    private String description;
    private Long creatorId;
    private Date createTime;
    private Long modifierId;
    private Date modifyTime;
    /**
     * seq is a primitive int and reads 0 until set.
     */
    private int seq;
    /**
     * The assignment records belonging to this scheme; nothing here keeps their schemeId equal to
     * this scheme's id.
     */
    private List<TebTemplateAssignOrg> allocateRecords;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizRangeId() {
        return bizRangeId;
    }

    public void setBizRangeId(Long bizRangeId) {
        this.bizRangeId = bizRangeId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getApplyscope() {
        return applyscope;
    }

    public void setApplyscope(String applyscope) {
        this.applyscope = applyscope;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<TebTemplateAssignOrg> getAllocateRecords() {
        return allocateRecords;
    }

    public void setAllocateRecords(List<TebTemplateAssignOrg> allocateRecords) {
        this.allocateRecords = allocateRecords;
    }
}
