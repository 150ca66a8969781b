/*
 * Serializable bean with six string fields and no logic; setters store values as given and accept
 * null.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;

/**
 * 关联报表共享DTO。
 */
public class ReportItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A string, not a number; no format is checked here.
     */
    private String id;
    private String name;
    /**
     * templateNum and orgName are plain strings with no lookup or validation here.
     */
    private String templateNum;
    private String orgName;
    /**
     * statusCode and statusName are set separately, and nothing here keeps them consistent.
     */
    private String statusCode;
    private String statusName;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getTemplateNum() { return templateNum; }
    public void setTemplateNum(String templateNum) { this.templateNum = templateNum; }

    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }

    public String getStatusCode() { return statusCode; }
    public void setStatusCode(String statusCode) { this.statusCode = statusCode; }

    public String getStatusName() { return statusName; }
    public void setStatusName(String statusName) { this.statusName = statusName; }
}
