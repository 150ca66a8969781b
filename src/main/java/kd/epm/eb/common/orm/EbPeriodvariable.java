/*
 * Serializable bean for one period variable row: id, number, owning dimension id and group type
 * text.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * 期间变量（eb_periodvariable）。
 */
public class EbPeriodvariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long idLong;
    private String numberString;
    /**
     * Id of the dimension the variable belongs to, not a loaded dimension.
     */
    private Long dimensionidLong;
    /**
     * Raw group type text, compared against the strings from
     * EbPeriodvariableGroupTypeEnum.getValueStringList.
     */
    private String grouptypeString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public Long getDimensionidLong() {
        return dimensionidLong;
    }

    public void setDimensionidLong(Long dimensionidLong) {
        this.dimensionidLong = dimensionidLong;
    }

    public String getGrouptypeString() {
        return grouptypeString;
    }

    public void setGrouptypeString(String grouptypeString) {
        this.grouptypeString = grouptypeString;
    }
}
