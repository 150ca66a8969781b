/*
 * Per-metric cell style keyed by metric number. All fields are boxed types or strings, so each
 * stays null until it is set.
 */
package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

/**
 * 度量成员的单元格样式：格式、数据类型、单位及是否随报表单位。
 */
public class MetricCellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String metricNumber;
    /**
     * An Integer, so an unset data type reads as null rather than 0.
     */
    private Integer datatype;
    private String fm;
    private String unit;
    /**
     * A Boolean rather than a boolean, so null marks an unset choice apart from an explicit false.
     */
    private Boolean useRptunit;

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public Integer getDatatype() {
        return datatype;
    }

    public void setDatatype(Integer datatype) {
        this.datatype = datatype;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Boolean getUseRptunit() {
        return useRptunit;
    }

    public void setUseRptunit(Boolean useRptunit) {
        this.useRptunit = useRptunit;
    }
}
