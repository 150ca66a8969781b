/*
 * Accumulates the outcome of a write: the count is set through its setter, and errors are appended
 * to the live list returned by getErrorMarkList.
 */
package kd.epm.eb.common.dimension.dimensionrelation.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 写入结果：写入的行数与出错的单元格
 */
public class RelationWriteResult {

    private int count;
    private final List<ErrorMark> errorMarkList = new ArrayList<>(4);

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ErrorMark> getErrorMarkList() {
        return errorMarkList;
    }
}
