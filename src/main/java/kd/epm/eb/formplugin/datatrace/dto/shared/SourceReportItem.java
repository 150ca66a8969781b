/*
 * Serializable bean with ten string fields and no logic; each setter stores its argument unchanged
 * and each getter returns it, null included.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;

/**
 * 源报表共享DTO。
 */
public class SourceReportItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is a string, not a number; no format is checked.
     */
    private String id;
    private String name;
    private String templateNum;
    /**
     * modelNum and modelName are independent fields, as are orgNum and orgName; nothing here
     * derives one from the other or checks that they match.
     */
    private String modelNum;
    private String modelName;
    private String orgNum;
    private String orgName;
    /**
     * systemName is a plain string with no lookup here.
     */
    private String systemName;
    /**
     * statusCode and statusName are likewise set separately, so a caller must set both to keep
     * them consistent.
     */
    private String statusCode;
    private String statusName;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTemplateNum() { return templateNum; }
    public void setTemplateNum(String templateNum) { this.templateNum = templateNum; }

    public String getModelNum() { return modelNum; }
    public void setModelNum(String modelNum) { this.modelNum = modelNum; }

    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }

    public String getOrgNum() { return orgNum; }
    public void setOrgNum(String orgNum) { this.orgNum = orgNum; }

    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }

    public String getSystemName() { return systemName; }
    public void setSystemName(String systemName) { this.systemName = systemName; }

    public String getStatusCode() { return statusCode; }
    public void setStatusCode(String statusCode) { this.statusCode = statusCode; }

    public String getStatusName() { return statusName; }
    public void setStatusName(String statusName) { this.statusName = statusName; }
}
