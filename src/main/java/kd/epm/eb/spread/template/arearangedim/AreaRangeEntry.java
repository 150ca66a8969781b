/*
 * Mutable data area of a template holding row and column dimensions, row and column headers, and
 * where the metric sits. Setters copy the lists they receive, so later changes by the caller do
 * not reach this entry. Getters hand out the live lists, which the add methods also append to.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * 模板的数据区域
 */
public class AreaRangeEntry implements IAreaRangeEntry, Serializable {
    private static final long serialVersionUID = 1L;

    private List<IDimension> rowdimensions = new ArrayList<>();
    private List<IDimension> coldimensions = new ArrayList<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    /**
     * Null while the metric position is undecided.
     */
    private Boolean metricInRow;

    @Override
    public List<IDimension> getRowdimensions() {
        return rowdimensions;
    }

    @Override
    public void setRowdimensions(List<IDimension> rowdimensions) {
        // Copies the list, so a null argument throws a NullPointerException.
        this.rowdimensions = new ArrayList<>(rowdimensions);
    }

    @Override
    public void addRowdimension(IDimension dimension) {
        rowdimensions.add(dimension);
    }

    @Override
    public List<IDimension> getColdimensions() {
        return coldimensions;
    }

    @Override
    public void setColdimensions(List<IDimension> coldimensions) {
        this.coldimensions = new ArrayList<>(coldimensions);
    }

    @Override
    public void addColdimension(IDimension dimension) {
        coldimensions.add(dimension);
    }

    @Override
    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    @Override
    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        // Null becomes an empty list; otherwise a copy is kept.
        this.rowHeaders = rowHeaders == null ? new ArrayList<>() : new ArrayList<>(rowHeaders);
    }

    @Override
    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    @Override
    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders == null ? new ArrayList<>() : new ArrayList<>(colHeaders);
    }

    /**
     * Fixes the JSON name to metricInRow, since Jackson by default treats is-getters as properties
     * only when they return a primitive boolean.
     */
    @JsonProperty("metricInRow")
    @Override
    public Boolean isMetricInRow() {
        return metricInRow;
    }

    @Override
    public void setMetricInRow(Boolean metricInRow) {
        this.metricInRow = metricInRow;
    }
}
