/*
 * Mutable, serializable carrier for a query that looks up the ERP source of report data. The
 * caller fills it through setters, and nothing is validated or derived here. Every field stays
 * null until it is set. The maps are held by reference, so later changes to a passed map show
 * through the getters.
 */
package kd.epm.eb.business.erp.dto.datarelquery;

import java.io.Serializable;
import java.util.Map;

/**
 * 按数据查 ERP 来源报表的参数：维度成员（编码与 id）、视图，以及当前报表的组织、版本、数据类型、期间和模板。
 */
public class ErpDataRelQueryReportParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Page id and process type are plain strings, and no format is checked here.
     */
    private String pageId;
    private String processType;
    /**
     * Tenant and account of the source. It stays null until set and has no default to the current
     * tenant.
     */
    private EbCstyTenantInfo tenantInfo;
    /**
     * Member codes as string pairs. The caller decides what the keys mean, since this class only
     * stores the map.
     */
    private Map<String, String> dimMemInfoMap;
    /**
     * Member ids and view ids are kept in separate maps, so a caller that needs both must fill
     * both and keep their keys aligned. Nothing here checks that.
     */
    private Map<Long, Long> dimMemIdMap;
    private Map<Long, Long> dimViewIdMap;
    /**
     * Each report coordinate (organization, version, data type, period, template) is kept as an id
     * and a code. The two halves are set independently and never checked against each other.
     */
    private Long entityId;
    private String entityNum;
    private Long versionId;
    private String versionNum;
    private Long datatypeId;
    private String datatypeNum;
    private Long periodId;
    private String periodNum;
    private Long templateId;
    private String templateNum;

    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }

    public String getProcessType() { return processType; }
    public void setProcessType(String processType) { this.processType = processType; }

    public EbCstyTenantInfo getTenantInfo() { return tenantInfo; }
    public void setTenantInfo(EbCstyTenantInfo tenantInfo) { this.tenantInfo = tenantInfo; }

    public Map<String, String> getDimMemInfoMap() { return dimMemInfoMap; }
    public void setDimMemInfoMap(Map<String, String> dimMemInfoMap) { this.dimMemInfoMap = dimMemInfoMap; }

    public Map<Long, Long> getDimMemIdMap() { return dimMemIdMap; }
    public void setDimMemIdMap(Map<Long, Long> dimMemIdMap) { this.dimMemIdMap = dimMemIdMap; }

    public Map<Long, Long> getDimViewIdMap() { return dimViewIdMap; }
    public void setDimViewIdMap(Map<Long, Long> dimViewIdMap) { this.dimViewIdMap = dimViewIdMap; }

    public Long getEntityId() { return entityId; }
    public void setEntityId(Long entityId) { this.entityId = entityId; }

    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }

    public Long getVersionId() { return versionId; }
    public void setVersionId(Long versionId) { this.versionId = versionId; }

    public String getVersionNum() { return versionNum; }
    public void setVersionNum(String versionNum) { this.versionNum = versionNum; }

    public Long getDatatypeId() { return datatypeId; }
    public void setDatatypeId(Long datatypeId) { this.datatypeId = datatypeId; }

    public String getDatatypeNum() { return datatypeNum; }
    public void setDatatypeNum(String datatypeNum) { this.datatypeNum = datatypeNum; }

    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }

    public String getPeriodNum() { return periodNum; }
    public void setPeriodNum(String periodNum) { this.periodNum = periodNum; }

    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }

    public String getTemplateNum() { return templateNum; }
    public void setTemplateNum(String templateNum) { this.templateNum = templateNum; }
}
