/*
 * Partition settings contract, which Jackson reads as DefaultPartitionSetting. List order decides
 * which partition comes first on the sheet.
 */
package kd.epm.eb.spread.template.partition;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 动态模板的分区设置：数据区域位置，行分区与列分区
 */
@JsonDeserialize(as = DefaultPartitionSetting.class)
public interface IPartitionSetting {

    PartitionInfo getPartitionInfo();

    void setPartitionInfo(PartitionInfo partitionInfo);

    List<RowColPartition> getRowPartition();

    void setRowPartition(List<RowColPartition> rowPartition);

    List<RowColPartition> getColPartition();

    void setColPartition(List<RowColPartition> colPartition);
}
