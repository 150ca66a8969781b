/*
 * Describes a dimension by id, name and number, with setters that can be chained.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 维度
 */
public class DimensionPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionIdLong;
    private String dimensionNameString;
    private String dimensionNumberString;

    public Long getDimensionIdLong() {
        return dimensionIdLong;
    }

    /**
     * Each setter returns this, so new
     * DimensionPojo().setDimensionIdLong(1L).setDimensionNumberString("Entity") builds the object
     * in one expression; fields left unset stay null.
     */
    public DimensionPojo setDimensionIdLong(Long dimensionIdLong) {
        this.dimensionIdLong = dimensionIdLong;
        return this;
    }

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public DimensionPojo setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
        return this;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public DimensionPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }
}
