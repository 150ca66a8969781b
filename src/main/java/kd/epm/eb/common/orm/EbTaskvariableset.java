/*
 * Serializable bean for one task variable setting: row id, dimension id and the variable values as
 * JSON text.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * 任务的变量设置（eb_taskvariableset）：变量所属维度及变量取值（JSON）。
 */
public class EbTaskvariableset implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long idLong;
    /**
     * Dimension id only, not a loaded dimension.
     */
    private Long dimensionLong;
    /**
     * Kept as unparsed JSON text that callers parse; it may be null.
     */
    private String variablejsontextString;

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public Long getDimensionLong() {
        return dimensionLong;
    }

    public void setDimensionLong(Long dimensionLong) {
        this.dimensionLong = dimensionLong;
    }

    public String getVariablejsontextString() {
        return variablejsontextString;
    }

    public void setVariablejsontextString(String variablejsontextString) {
        this.variablejsontextString = variablejsontextString;
    }
}
