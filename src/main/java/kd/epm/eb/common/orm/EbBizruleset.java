/*
 * Serializable bean for one business rule row: id, number, description, status, model and rule
 * batch. Every field is nullable and has a plain getter and setter.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

/**
 * 业务规则（eb_bizruleset），OrmBuilder 按字段 fxxx 填入属性 xxx。
 */
public class EbBizruleset implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key; null until it is filled.
     */
    private Long idLong;
    private String numberString;
    private String descriptionString;
    /**
     * Holds the raw database status text; compare it with
     * EbBizrulesetStatusEnum.getDbStatusString.
     */
    private String statusString;
    /**
     * Model and rule batch are held as ids.
     */
    private Long modelLong;
    private Long rulebatchLong;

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

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public Long getModelLong() {
        return modelLong;
    }

    public void setModelLong(Long modelLong) {
        this.modelLong = modelLong;
    }

    public Long getRulebatchLong() {
        return rulebatchLong;
    }

    public void setRulebatchLong(Long rulebatchLong) {
        this.rulebatchLong = rulebatchLong;
    }
}
