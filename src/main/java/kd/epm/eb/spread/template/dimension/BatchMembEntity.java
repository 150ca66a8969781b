/*
 * Holds a batch-member grid in which the floating dimensions form the columns. Each row carries
 * one RowColDimMember per dimension, plus that row's sort rules and total-row title formats. The
 * three row lists must stay the same length and index-aligned, so rows are added, removed and
 * reordered only through addRow, delRows and moveRow, which touch all three together. The getters
 * hand out the live lists.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;

/**
 * 批量成员设置：浮动方向上的维度，及逐行的成员（每维一格）、排序规则与汇总行标题格式，三者按行对齐
 */
public class BatchMembEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>();
    private final List<RowColDimMember[]> memberRows = new ArrayList<>();
    private final List<List<FixReportSortDiminfoDto>> sortInfoList = new ArrayList<>();
    private final List<List<FixReportTotalTitleFormatDto>> totalRowFormatList = new ArrayList<>();

    public void addDimension(Long id, String number, String name, int dSeq, String memberModel) {
        DefaultDimension dimension = new DefaultDimension(id, name, number, dSeq);
        dimension.setMemberModel(memberModel);
        dimensions.add(dimension);
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public List<RowColDimMember[]> getMemberRows() {
        return memberRows;
    }

    public List<List<FixReportSortDiminfoDto>> getSortInfoList() {
        return sortInfoList;
    }

    public List<List<FixReportTotalTitleFormatDto>> getTotalRowFormatList() {
        return totalRowFormatList;
    }

    /** 末尾加一行空设置 */
    public void addRow() {
        // The cell array is sized by the dimensions present now, and its cells start as null; a
        // dimension added afterwards does not lengthen rows that already exist.
        memberRows.add(new RowColDimMember[dimensions.size()]);
        sortInfoList.add(new ArrayList<>());
        totalRowFormatList.add(new ArrayList<>());
    }

    /** 删除这些行（行号为删除前的行号） */
    public void delRows(int[] rowIndexs) {
        // Works on a sorted copy, so the caller's array is left untouched. Rows are removed from
        // the highest index down, so each removal leaves the lower indices still valid; indices
        // outside the current rows are ignored.
        int[] rows = rowIndexs.clone();
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            int row = rows[i];
            if (row >= 0 && row < memberRows.size()) {
                memberRows.remove(row);
                sortInfoList.remove(row);
                totalRowFormatList.remove(row);
            }
        }
    }

    /** 表格中的行已各上移（up）或下移一行，rowIndexs 为其移动后的行号：成员、排序与格式随之移动 */
    public void moveRow(int[] rowIndexs, boolean up) {
        int[] rows = rowIndexs.clone();
        Arrays.sort(rows);
        if (up) {
            // Ascending order lets a block move as a whole: rows 2 and 3 that came up from 3 and 4
            // give swap(2,3) then swap(3,4), which leaves old rows 3, 4, 2 at positions 2, 3, 4.
            for (int row : rows) {
                swap(row, row + 1);
            }
        } else {
            for (int i = rows.length - 1; i >= 0; i--) {
                swap(rows[i], rows[i] - 1);
            }
        }
    }

    private void swap(int a, int b) {
        // A pair with either index outside the rows is skipped, and all three lists stay
        // unchanged.
        if (a < 0 || b < 0 || a >= memberRows.size() || b >= memberRows.size()) {
            return;
        }
        // List.set returns the element it replaced, so the inner call moves a's entry to b and
        // hands b's old entry to the outer call.
        memberRows.set(a, memberRows.set(b, memberRows.get(a)));
        sortInfoList.set(a, sortInfoList.set(b, sortInfoList.get(a)));
        totalRowFormatList.set(a, totalRowFormatList.set(b, totalRowFormatList.get(a)));
    }
}
