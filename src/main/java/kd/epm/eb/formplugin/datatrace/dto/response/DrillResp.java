/*
 * Serializable response bean with no logic, carrying a title and total value, a list of TreeNode,
 * paging fields, and datasetId and viewMap; setters store references as given.
 */
package kd.epm.eb.formplugin.datatrace.dto.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.dto.shared.TreeNode;

/**
 * 钻取响应Resp。
 */
public class DrillResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNum;
    private String dimName;
    private String title;
    /**
     * Typed Object, so any value can be stored, but Java serialization of the response then fails
     * with NotSerializableException if that value is not serializable.
     */
    private Object totalValue;
    private String metricDataType;
    /**
     * Serializing the response also requires TreeNode and the list implementation to be
     * serializable; a null list stays null.
     */
    private List<TreeNode> nodes;
    /**
     * hasMore defaults to false and total to 0, and nothing here keeps them consistent with the
     * size of nodes.
     */
    private boolean hasMore;
    private int total;
    private String datasetId;
    private Map<String, String> viewMap;

    public String getDimNum() { return dimNum; }
    public void setDimNum(String dimNum) { this.dimNum = dimNum; }

    public String getDimName() { return dimName; }
    public void setDimName(String dimName) { this.dimName = dimName; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Object getTotalValue() { return totalValue; }
    public void setTotalValue(Object totalValue) { this.totalValue = totalValue; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }

    public List<TreeNode> getNodes() { return nodes; }
    public void setNodes(List<TreeNode> nodes) { this.nodes = nodes; }

    public boolean isHasMore() { return hasMore; }
    public void setHasMore(boolean hasMore) { this.hasMore = hasMore; }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
