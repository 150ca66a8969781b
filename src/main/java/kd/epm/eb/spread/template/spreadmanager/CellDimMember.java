/*
 * Immutable record of one dimension's member for a sheet row or column. EbSpreadManager.expand
 * builds these and always passes property as false, with a partition label of r or c plus the
 * partition's index.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;

/**
 * 报表单元格所在行（列）上一个维度的成员：成员编号、所属分区（如 r0、c1），是否为成员属性
 */
public class CellDimMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimMemberNumber;
    private String partition;
    private boolean property;

    public CellDimMember(String dimMemberNumber, String partition, boolean property) {
        this.dimMemberNumber = dimMemberNumber;
        this.partition = partition;
        this.property = property;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public String getPartition() {
        return partition;
    }

    public boolean isProperty() {
        return property;
    }
}
