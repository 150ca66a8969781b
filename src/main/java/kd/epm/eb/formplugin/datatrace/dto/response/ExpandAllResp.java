/*
 * Serializable response bean with no logic for a paged list: column definitions, rows, paging
 * numbers and a total value, plus datasetId and viewMap; setters store references without copying.
 */
package kd.epm.eb.formplugin.datatrace.dto.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.formplugin.datatrace.dto.shared.ColumnDef;
import kd.epm.eb.formplugin.datatrace.dto.shared.ListRow;

/**
 * 展开全部 / 筛选列表响应Resp。
 */
public class ExpandAllResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * Held as Object, so it must be serializable for the response to serialize; metricDataType is
     * a separate plain string and is not checked against it.
     */
    private Object totalValue;
    private String metricDataType;
    /**
     * Columns and rows are separate lists; nothing here checks that each row's cells keys match
     * the columns' dimNum values.
     */
    private List<ColumnDef> columns;
    private List<ListRow> rows;
    /**
     * total, pageIndex and pageSize default to 0, and nothing ties total to rows.size() or bounds
     * pageIndex.
     */
    private int total;
    private int pageIndex;
    private int pageSize;
    private String datasetId;
    private Map<String, String> viewMap;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Object getTotalValue() { return totalValue; }
    public void setTotalValue(Object totalValue) { this.totalValue = totalValue; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }

    public List<ColumnDef> getColumns() { return columns; }
    public void setColumns(List<ColumnDef> columns) { this.columns = columns; }

    public List<ListRow> getRows() { return rows; }
    public void setRows(List<ListRow> rows) { this.rows = rows; }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }

    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }

    public String getDatasetId() { return datasetId; }
    public void setDatasetId(String datasetId) { this.datasetId = datasetId; }

    public Map<String, String> getViewMap() { return viewMap; }
    public void setViewMap(Map<String, String> viewMap) { this.viewMap = viewMap; }
}
