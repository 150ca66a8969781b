/*
 * Holds the data-cell part of a style scheme. Two background colors separate editable cells from
 * read-only ones, and a foreground color, an empty row/column value and a nested
 * alignment-and-font object complete it. TemplateStylePojo owns one instance through cellPojo.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;

/**
 * 样式方案中数据单元格的样式
 */
public class CellPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used for cells the user can type into; readOnlyBackgroundColorString covers cells that are
     * locked.
     */
    private String inputBackgroundColorString;
    private String readOnlyBackgroundColorString;
    private String foreColorString;
    /**
     * Kept as text; no format for it is fixed here.
     */
    private String emptyRowColumnString;
    /**
     * Nested object for alignment and font. It may be null, so readers should check before reading
     * it.
     */
    private AlignAndFontPojo alignAndFontPojo;

    public String getInputBackgroundColorString() {
        return inputBackgroundColorString;
    }

    public void setInputBackgroundColorString(String inputBackgroundColorString) {
        this.inputBackgroundColorString = inputBackgroundColorString;
    }

    public String getReadOnlyBackgroundColorString() {
        return readOnlyBackgroundColorString;
    }

    public void setReadOnlyBackgroundColorString(String readOnlyBackgroundColorString) {
        this.readOnlyBackgroundColorString = readOnlyBackgroundColorString;
    }

    public String getForeColorString() {
        return foreColorString;
    }

    public void setForeColorString(String foreColorString) {
        this.foreColorString = foreColorString;
    }

    public String getEmptyRowColumnString() {
        return emptyRowColumnString;
    }

    public void setEmptyRowColumnString(String emptyRowColumnString) {
        this.emptyRowColumnString = emptyRowColumnString;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public void setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
    }
}
