/*
 * Holds the alignment and font settings shared by the row, column and cell styles of a style
 * scheme. Every field is nullable and has no default.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Set;

/**
 * 样式方案中的对齐方式与字体
 */
public class AlignAndFontPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds horizontal and vertical alignment as text values.
     */
    private String horizontalString;
    private String verticalString;
    /**
     * A set, so each font style appears at most once and no order is kept.
     */
    private Set<String> fontStyleStringSet;
    /**
     * An Integer wrapper, so null can stand for "size not set" as distinct from any number.
     */
    private Integer fontSizeInteger;

    public String getHorizontalString() {
        return horizontalString;
    }

    public void setHorizontalString(String horizontalString) {
        this.horizontalString = horizontalString;
    }

    public String getVerticalString() {
        return verticalString;
    }

    public void setVerticalString(String verticalString) {
        this.verticalString = verticalString;
    }

    public Set<String> getFontStyleStringSet() {
        return fontStyleStringSet;
    }

    public void setFontStyleStringSet(Set<String> fontStyleStringSet) {
        this.fontStyleStringSet = fontStyleStringSet;
    }

    public Integer getFontSizeInteger() {
        return fontSizeInteger;
    }

    public void setFontSizeInteger(Integer fontSizeInteger) {
        this.fontSizeInteger = fontSizeInteger;
    }
}
