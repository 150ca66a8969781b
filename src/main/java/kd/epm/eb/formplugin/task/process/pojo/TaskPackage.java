/*
 * Serializable, mutable bean for a task package or scheme assignment. It records which entity it
 * came from and the dimension members that its reports share. Boxed fields are null until set.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;

/**
 * 任务包（eb_tasklist）或方案分配（eb_schemeassign）：formId 为其实体，及其业务模型、组织视图、数据类型、版本、预算期间
 */
public class TaskPackage implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * Entity the package was read from, which distinguishes a task package from a scheme
     * assignment.
     */
    private String formId;
    /**
     * Ids of the business model, organization view, data type, version and budget year shared by
     * every report in the package.
     */
    private Long bizModelId;
    private Long orgViewId;
    private Long dataTypeId;
    private Long versionId;
    private Long yearId;
    /**
     * Ordering number of the package.
     */
    private Integer tpSeq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Integer getTpSeq() {
        return tpSeq;
    }

    public void setTpSeq(Integer tpSeq) {
        this.tpSeq = tpSeq;
    }
}
