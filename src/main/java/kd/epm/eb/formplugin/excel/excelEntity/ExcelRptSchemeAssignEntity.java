/*
 * Mutable bean for one report scheme assignment as the Excel plugin reads it, with plain get/set
 * pairs and no logic, so every field starts as null. Each referenced item (scheme, org view,
 * period, data type, version and business model) is stored flat as an id with its number and name,
 * so one instance carries what is needed to show it without further lookups. Nothing here checks
 * that an id and its number and name belong together.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.Date;

/**
 * Excel 插件取数：报表方案的分配
 */
public class ExcelRptSchemeAssignEntity {

    /**
     * The model id is kept beside the assignment's own id; no other field is derived from it.
     */
    private Long modelId;
    private Long id;
    /**
     * Name of the assignment itself, separate from schemeName.
     */
    private String name;
    /**
     * The scheme the assignment belongs to, held as id, number and name.
     */
    private Long schemeId;
    private String schemeNumber;
    private String schemeName;
    /**
     * The org view of the assignment. As with every triple below, a caller may fill the id alone
     * and leave the number and name null.
     */
    private Long orgViewId;
    private String orgViewNumber;
    private String orgViewName;
    /**
     * The period, data type and version follow the same id, number and name layout.
     */
    private Long periodId;
    private String periodNumber;
    private String periodName;
    /**
     * Spelled datatype with a lowercase t, so the JavaBeans properties are datatypeId,
     * datatypeNumber and datatypeName.
     */
    private Long datatypeId;
    private String datatypeNumber;
    private String datatypeName;
    private Long versionId;
    private String versionNumber;
    private String versionName;
    /**
     * Likewise spelled bizmodel, which gives the properties bizmodelId, bizmodelNumber and
     * bizmodelName.
     */
    private Long bizmodelId;
    private String bizmodelNumber;
    private String bizmodelName;
    /**
     * A mutable Date that the setter stores by reference, without copying.
     */
    private Date lastAssignTime;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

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

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public String getOrgViewName() {
        return orgViewName;
    }

    public void setOrgViewName(String orgViewName) {
        this.orgViewName = orgViewName;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public void setDatatypeName(String datatypeName) {
        this.datatypeName = datatypeName;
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

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Long getBizmodelId() {
        return bizmodelId;
    }

    public void setBizmodelId(Long bizmodelId) {
        this.bizmodelId = bizmodelId;
    }

    public String getBizmodelNumber() {
        return bizmodelNumber;
    }

    public void setBizmodelNumber(String bizmodelNumber) {
        this.bizmodelNumber = bizmodelNumber;
    }

    public String getBizmodelName() {
        return bizmodelName;
    }

    public void setBizmodelName(String bizmodelName) {
        this.bizmodelName = bizmodelName;
    }

    public Date getLastAssignTime() {
        return lastAssignTime;
    }

    public void setLastAssignTime(Date lastAssignTime) {
        this.lastAssignTime = lastAssignTime;
    }
}
