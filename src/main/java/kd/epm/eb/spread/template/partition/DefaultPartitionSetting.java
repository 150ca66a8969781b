/*
 * Holds a dynamic template's data-area position with its ordered row and column partitions.
 * EbSpreadManager expands these lists in order into sheet rows and columns.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态模板的分区设置
 */
public class DefaultPartitionSetting implements IPartitionSetting, Serializable {
    private static final long serialVersionUID = 1L;

    private PartitionInfo partitionInfo;
    private List<RowColPartition> rowPartition = new ArrayList<>();
    private List<RowColPartition> colPartition = new ArrayList<>();

    @Override
    public PartitionInfo getPartitionInfo() {
        return partitionInfo;
    }

    @Override
    public void setPartitionInfo(PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }

    @Override
    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    @Override
    public void setRowPartition(List<RowColPartition> rowPartition) {
        // Stores the list as given, possibly null, unlike RowColPartition's copying setters.
        // EbSpreadManager.expand handles a null list by producing no lines.
        this.rowPartition = rowPartition;
    }

    @Override
    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    @Override
    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }
}
