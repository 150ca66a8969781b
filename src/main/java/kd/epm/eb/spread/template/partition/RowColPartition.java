/*
 * Describes one row or column partition of a dynamic template. EbSpreadManager expands each
 * partition separately and tags its lines with r or c plus the partition's position. It uses the
 * number held here only for the hidden-line check.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * 行或列上的一个分区（分组）：编码（如 rowpart1）、各维度及其成员、度量成员；combine 为分区内成员是否组合展开
 */
public class RowColPartition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * May be null, in which case EbSpreadManager falls back to its positional label, such as r0.
     */
    private String rowColNumber;
    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();
    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();
    private boolean combine;

    public String getRowColNumber() {
        return rowColNumber;
    }

    public void setRowColNumber(String rowColNumber) {
        this.rowColNumber = rowColNumber;
    }

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        // Both list setters copy their argument and turn null into an empty list. The partition
        // therefore never shares a list with the caller and never holds null.
        this.rowColDimensionEntries = rowColDimensionEntries == null ? new ArrayList<>() : new ArrayList<>(rowColDimensionEntries);
    }

    public void addOneRowColDimensionEntry(IRowColDimensionEntry entry) {
        rowColDimensionEntries.add(entry);
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers == null ? new ArrayList<>() : new ArrayList<>(metricDimMmebers);
    }

    public boolean isCombine() {
        return combine;
    }

    public void setCombine(boolean combine) {
        this.combine = combine;
    }
}
