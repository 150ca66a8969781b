/*
 * Holds the column-dimension area of a style scheme: how member names are shown, background and
 * foreground colors, and a nested alignment-and-font object. It has the same shape as RowPojo, and
 * TemplateStylePojo owns one instance through columnPojo.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;

/**
 * 样式方案中列维度区域的样式：成员显示方式、背景色、前景色、对齐与字体
 */
public class ColumnPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the chosen member display mode as text.
     */
    private String showNameString;
    private String backgroundColorString;
    private String foreColorString;
    /**
     * Nullable; it is not created automatically.
     */
    private AlignAndFontPojo alignAndFontPojo;

    public String getShowNameString() {
        return showNameString;
    }

    public void setShowNameString(String showNameString) {
        this.showNameString = showNameString;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public void setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
    }

    public String getForeColorString() {
        return foreColorString;
    }

    public void setForeColorString(String foreColorString) {
        this.foreColorString = foreColorString;
    }

    public AlignAndFontPojo getAlignAndFontPojo() {
        return alignAndFontPojo;
    }

    public void setAlignAndFontPojo(AlignAndFontPojo alignAndFontPojo) {
        this.alignAndFontPojo = alignAndFontPojo;
    }
}
