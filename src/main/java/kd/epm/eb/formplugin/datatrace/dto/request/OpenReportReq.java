/*
 * Serializable request bean holding a report id string and a string-to-string map; unlike the
 * other requests it has no datasetId or viewMap, and setters store values unchecked.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;

/**
 * 打开报表请求Req。
 */
public class OpenReportReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private String reportId;
    private Map<String, String> memInfo;

    public String getReportId() { return reportId; }
    public void setReportId(String reportId) { this.reportId = reportId; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }
}
