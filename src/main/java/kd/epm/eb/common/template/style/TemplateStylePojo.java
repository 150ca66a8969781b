/*
 * Holds one template style scheme record: id, number, name, flags, border color and the three area
 * styles. The row, column and cell styles are separate nested pojos that each carry their own
 * AlignAndFontPojo, so a whole scheme serializes as one object graph. Every field is nullable and
 * set through plain setters.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;

/**
 * 模板样式方案（eb_templatestyle）：名称以 Base64 序列化的多语言文本保存
 */
public class TemplateStylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null for a scheme that has not been saved yet; no id is assigned here.
     */
    private Long idLong;
    private String numberString;
    /**
     * Stored in encoded form, so callers decode it before showing it.
     */
    private String nameString;
    /**
     * Boolean wrappers, so null is possible alongside true and false for both the default and
     * preset flags.
     */
    private Boolean defaultBoolean;
    private Boolean presetBoolean;
    /**
     * Applies to the whole scheme, not to one area.
     */
    private String borderColorString;
    /**
     * Each area style is optional and stays null until set.
     */
    private RowPojo rowPojo;
    private ColumnPojo columnPojo;
    private CellPojo cellPojo;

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

    public Boolean getDefaultBoolean() {
        return defaultBoolean;
    }

    public void setDefaultBoolean(Boolean defaultBoolean) {
        this.defaultBoolean = defaultBoolean;
    }

    public Boolean getPresetBoolean() {
        return presetBoolean;
    }

    public void setPresetBoolean(Boolean presetBoolean) {
        this.presetBoolean = presetBoolean;
    }

    public String getBorderColorString() {
        return borderColorString;
    }

    public void setBorderColorString(String borderColorString) {
        this.borderColorString = borderColorString;
    }

    public RowPojo getRowPojo() {
        return rowPojo;
    }

    public void setRowPojo(RowPojo rowPojo) {
        this.rowPojo = rowPojo;
    }

    public ColumnPojo getColumnPojo() {
        return columnPojo;
    }

    public void setColumnPojo(ColumnPojo columnPojo) {
        this.columnPojo = columnPojo;
    }

    public CellPojo getCellPojo() {
        return cellPojo;
    }

    public void setCellPojo(CellPojo cellPojo) {
        this.cellPojo = cellPojo;
    }
}
