/*
 * Serializable request bean with no logic; values pass through setters and getters unchanged, maps
 * by reference.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;

/**
 * 搜索节点请求Req。
 */
public class SearchNodeReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNum;
    /**
     * Kept exactly as given: no trimming, case folding or empty check happens here, so any such
     * handling must be done where it is read.
     */
    private String keyword;
    private Map<String, String> memInfo;
    private String datasetId;
    private Map<String, String> viewMap;

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public String getKeyword() { return keyword; }
    public void setKeyword(String keyword) { this.keyword = keyword; }

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
