/*
 * Serializable bean for one budget template row: id, number, name and the id of its dataset. Each
 * field is nullable and has plain accessors.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * 预算模板（eb_template），OrmBuilder 按字段 fxxx 填入属性 xxx。
 */
public class EbTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the template row.
     */
    private Long idLong;
    private String numberString;
    private String nameString;
    /**
     * Dataset id as a Long, not a loaded dataset; null until set.
     */
    private Long datasetidLong;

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

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public Long getDatasetidLong() {
        return datasetidLong;
    }

    public void setDatasetidLong(Long datasetidLong) {
        this.datasetidLong = datasetidLong;
    }
}
