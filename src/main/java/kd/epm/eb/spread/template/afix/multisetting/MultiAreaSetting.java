/*
 * Serializable implementation of a fixed template's data area. The range string is the source of
 * the start cell and, unless a position was set explicitly, of the start position. Headers,
 * dimension properties and the area sheet are kept as given. Float infos and row sequence stay
 * null until set, while floatOnWhere starts at -1.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;

/**
 * 固定模板的一个数据区域
 */
public class MultiAreaSetting implements IMultiAreaSetting, Serializable {
    private static final long serialVersionUID = 1L;

    private String areaRange;
    /**
     * Explicit start position; while it is null the getter computes one from the range.
     */
    private String startPosition;
    /**
     * The lists, map and sheet start empty so that a new area can be filled without null checks.
     */
    private List<String> rowdims = new ArrayList<>();
    private List<String> coldims = new ArrayList<>();
    private Map<String, List<PropertyObj>> dimPropertys = new LinkedHashMap<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    private Sheet areaSheet = new Sheet();
    /**
     * Defaults to -1, so an area built without this value does not float.
     */
    private int floatOnWhere = -1;
    /**
     * Null until set, unlike the list fields above, which start empty.
     */
    private List<FloatInfo> floatInfos;
    private FixReportRowSeqDto rowSeq;

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public String getAreaRangeStart() {
        // Takes the part before the first colon, so "B3:F10" gives "B3"; a range without a colon
        // is returned whole.
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    @Override
    public String getStartPosition() {
        // The computed value is not stored, so a later range change still shows; a position set
        // explicitly always wins, even after the range changes.
        if (startPosition == null && areaRange != null) {
            Point start = ExcelUtils.pos2Point(getAreaRangeStart());
            // A start cell that pos2Point cannot read yields null rather than a position.
            return start == null ? null : start.x + ":" + start.y;
        }
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public List<String> getRowdims() {
        return rowdims;
    }

    public void setRowdims(List<String> rowdims) {
        // The list is stored as passed, not copied, so later changes to it show through.
        this.rowdims = rowdims;
    }

    @Override
    public List<String> getColdims() {
        return coldims;
    }

    public void setColdims(List<String> coldims) {
        this.coldims = coldims;
    }

    @Override
    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        // Null becomes an empty map, so this setter never leaves the field null.
        this.dimPropertys = dimPropertys == null ? new LinkedHashMap<>() : dimPropertys;
    }

    @Override
    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    @Override
    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders;
    }

    @Override
    public ISheet getAreaSheet() {
        return areaSheet;
    }

    public void setAreaSheet(Sheet areaSheet) {
        // Takes the concrete Sheet, while the getter returns it as ISheet.
        this.areaSheet = areaSheet;
    }

    @Override
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    @Override
    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }

    @Override
    public List<FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    @Override
    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    @Override
    public FixReportRowSeqDto getRowSeq() {
        return rowSeq;
    }

    @Override
    public void setRowSeq(FixReportRowSeqDto rowSeq) {
        this.rowSeq = rowSeq;
    }

    /**
     * 区域中的一个浮动分区：相对区域起始行列的偏移（含两端）、分区的维度与成员，类型（0 明细，1 汇总）及其排序与标题格式
     */
    public static class FloatInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Offsets count from the area's start row and column, with both ends included. For
         * example, row_offset 2 and rowEnd_offset 4 cover three rows.
         */
        private int row_offset;
        private int rowEnd_offset;
        private int col_offset;
        private int colEnd_offset;
        private int rangeType;
        private boolean filterTopItems;
        private RowColPartition partition;
        private List<FixReportSortDiminfoDto> detailRowSortInfos;
        private List<FixReportSortDiminfoDto> totalRowSortInfos;
        private List<FixReportTotalTitleFormatDto> totalRowFormatInfos;

        public int getRow_offset() {
            return row_offset;
        }

        public void setRow_offset(int row_offset) {
            this.row_offset = row_offset;
        }

        public int getRowEnd_offset() {
            return rowEnd_offset;
        }

        public void setRowEnd_offset(int rowEnd_offset) {
            this.rowEnd_offset = rowEnd_offset;
        }

        public int getCol_offset() {
            return col_offset;
        }

        public void setCol_offset(int col_offset) {
            this.col_offset = col_offset;
        }

        public int getColEnd_offset() {
            return colEnd_offset;
        }

        public void setColEnd_offset(int colEnd_offset) {
            this.colEnd_offset = colEnd_offset;
        }

        public int getRangeType() {
            return rangeType;
        }

        public void setRangeType(int rangeType) {
            this.rangeType = rangeType;
        }

        public boolean isFilterTopItems() {
            return filterTopItems;
        }

        public void setFilterTopItems(boolean filterTopItems) {
            this.filterTopItems = filterTopItems;
        }

        public RowColPartition getPartition() {
            return partition;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }

        public List<FixReportSortDiminfoDto> getDetailRowSortInfos() {
            return detailRowSortInfos;
        }

        public void setDetailRowSortInfos(List<FixReportSortDiminfoDto> detailRowSortInfos) {
            this.detailRowSortInfos = detailRowSortInfos;
        }

        public List<FixReportSortDiminfoDto> getTotalRowSortInfos() {
            return totalRowSortInfos;
        }

        public void setTotalRowSortInfos(List<FixReportSortDiminfoDto> totalRowSortInfos) {
            this.totalRowSortInfos = totalRowSortInfos;
        }

        public List<FixReportTotalTitleFormatDto> getTotalRowFormatInfos() {
            return totalRowFormatInfos;
        }

        public void setTotalRowFormatInfos(List<FixReportTotalTitleFormatDto> totalRowFormatInfos) {
            this.totalRowFormatInfos = totalRowFormatInfos;
        }
    }
}
