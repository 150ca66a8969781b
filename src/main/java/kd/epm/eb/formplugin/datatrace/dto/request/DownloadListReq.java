/*
 * Carries the parameters of a list-download request as a serializable bean. Every field is null
 * until set and nothing here checks a value. The setters keep the passed maps and list themselves
 * rather than copies, so later changes by the caller show through.
 */
package kd.epm.eb.formplugin.datatrace.dto.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 下载下钻列表请求Req。
 */
public class DownloadListReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * memInfo, filters and viewMap are string-to-string maps whose keys and values are not checked
     * here.
     */
    private Map<String, String> memInfo;
    private Map<String, String> filters;
    private List<String> columnOrder;
    /**
     * Sort field and sort order are free strings, with no allowed values enforced here.
     */
    private String sortField;
    private String sortOrder;
    private String datasetId;
    private Map<String, String> viewMap;

    public Map<String, String> getMemInfo() { return memInfo; }
    public void setMemInfo(Map<String, String> memInfo) { this.memInfo = memInfo; }

    public Map<String, String> getFilters() { return filters; }
    public void setFilters(Map<String, String> filters) { this.filters = filters; }

    public List<String> getColumnOrder() { return columnOrder; }
    public void setColumnOrder(List<String> columnOrder) { this.columnOrder = columnOrder; }

    public String getSortField() { return sortField; }
    public void setSortField(String sortField) { this.sortField = sortField; }

    public String getSortOrder() { return sortOrder; }
    public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
