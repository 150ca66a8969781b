/*
 * Serializable request bean with no logic: setters keep the given references without copying or
 * checking, so a caller that later mutates memInfo, viewMap or the scope sets changes this request
 * too.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 展开全部请求Req。
 */
public class ExpandAllReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> memInfo;
    /**
     * Each key maps to a set of strings; Java serialization of the request succeeds only if the
     * map and set implementations passed in are serializable.
     */
    private Map<String, Set<String>> refFuncMemberScope;
    /**
     * Both ints default to 0 when never set, and no range is checked here.
     */
    private int pageIndex;
    private int pageSize;
    private String datasetId;
    private Map<String, String> viewMap;

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public Map<String, Set<String>> getRefFuncMemberScope() { return refFuncMemberScope; }
    public void setRefFuncMemberScope(Map<String, Set<String>> refFuncMemberScope) { this.refFuncMemberScope = refFuncMemberScope; }

    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
