/*
 * Serializable request bean that names a source report by template, organization and model
 * numbers, plus a member map. The setters store values as given, so null or empty strings pass
 * through unchecked.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;

/**
 * 打开来源报表请求Req。
 */
public class OpenSourceReportReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private String templateNum;
    private String orgNum;
    private String modelNum;
    /**
     * Stored by reference, not copied; null until set.
     */
    private Map<String, String> memInfo;

    public String getTemplateNum() { return templateNum; }
    public void setTemplateNum(String templateNum) { this.templateNum = templateNum; }

    public String getOrgNum() { return orgNum; }
    public void setOrgNum(String orgNum) { this.orgNum = orgNum; }

    public String getModelNum() { return modelNum; }
    public void setModelNum(String modelNum) { this.modelNum = modelNum; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }
}
