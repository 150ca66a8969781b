/*
 * Serializable request bean with no logic: each setter stores the value it is given, maps
 * included, by reference, and each getter returns it unchanged, so null and empty maps pass
 * straight through.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;

/**
 * 钻取请求Req。
 */
public class DrillReq implements Serializable {
    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String dimNum;
    private Map<String, String> memInfo;
    private String datasetId;
    private Map<String, String> viewMap;

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
