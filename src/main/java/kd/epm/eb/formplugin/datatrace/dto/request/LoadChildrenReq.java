/*
 * Serializable request bean with no logic; the three strings and both maps are stored exactly as
 * passed, null included.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;

/**
 * 加载子节点请求Req。
 */
public class LoadChildrenReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * dimNum, parentMemNum and lastMemNum are plain strings; no format, emptiness or relation
     * between them is checked here.
     */
    private String dimNum;
    private String parentMemNum;
    private String lastMemNum;
    /**
     * Both maps are kept by reference, so a caller that reuses one map for several requests shares
     * it between them.
     */
    private Map<String, String> memInfo;
    private String datasetId;
    private Map<String, String> viewMap;

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public String getParentMemNum() { return parentMemNum; }
    public void setParentMemNum(String parentMemNum) { this.parentMemNum = parentMemNum; }

    public String getLastMemNum() { return lastMemNum; }
    public void setLastMemNum(String lastMemNum) { this.lastMemNum = lastMemNum; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
