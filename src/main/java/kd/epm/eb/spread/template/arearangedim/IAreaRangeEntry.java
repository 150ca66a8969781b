/*
 * Contract for a template's data area: its row and column dimensions, which can be replaced or
 * appended to, the row and column headers, and the metric position, which may be left open as
 * null.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * 模板的数据区域：行维与列维（只是维度，成员在各行列分区中）
 */
public interface IAreaRangeEntry {

    List<IDimension> getRowdimensions();

    void setRowdimensions(List<IDimension> rowdimensions);

    /**
     * Appends after the existing row dimensions.
     */
    void addRowdimension(IDimension dimension);

    List<IDimension> getColdimensions();

    void setColdimensions(List<IDimension> coldimensions);

    void addColdimension(IDimension dimension);

    /** 行表头（行维与其属性的排列） */
    List<IHeaderInfo> getRowHeaders();

    void setRowHeaders(List<IHeaderInfo> rowHeaders);

    List<IHeaderInfo> getColHeaders();

    void setColHeaders(List<IHeaderInfo> colHeaders);

    /** 度量维在行上（true）、列上（false），未定为 null */
    Boolean isMetricInRow();

    void setMetricInRow(Boolean metricInRow);
}
