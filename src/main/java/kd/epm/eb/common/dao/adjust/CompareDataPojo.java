/*
 * Holds one adjustment row to compare: its row index and a map from dimension to member.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.util.Map;

/**
 * 调整单一行的比对数据：行号与维度成员
 */
public class CompareDataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;
    /**
     * Final reference, but the map is kept as passed, not copied, so later changes by the caller
     * show through getMembers.
     */
    private final Map<String, String> members;

    public CompareDataPojo(int row, Map<String, String> members) {
        this.row = row;
        this.members = members;
    }

    public int getRow() {
        return row;
    }

    public Map<String, String> getMembers() {
        return members;
    }
}
