package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;

/**
 * 明细请求Req。
 */
public class GetDetailReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> memInfo;
    private String datasetId;
    private Map<String, String> viewMap;

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
