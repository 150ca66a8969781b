/*
 * Serializable set of CSS-like style values for a front-end element, each kept as a plain string.
 * Every setter stores its argument and returns this, so a style is built in one chain, for example
 * new StylePojo().setWidthString("100px").setColorString("#333"). Nothing parses or checks the
 * strings, so units, colour formats and keywords reach whoever reads them exactly as written.
 * Unset properties stay null.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 前端元素的样式。
 */
public class StylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Width as text with its unit, such as "100px" or "50%"; a bare number gets no unit added
     * here.
     */
    private String widthString;
    /**
     * Minimum width, kept apart from widthString; nothing here checks it against the width.
     */
    private String minWidthString;
    private String heightString;
    /**
     * Line height text; in CSS, equal to heightString, for example both "32px", it centres
     * single-line text vertically.
     */
    private String lineHeightString;
    /**
     * Shorthand margin such as "0 8px"; marginTopString is its own field, and this class keeps
     * both independently when both are set.
     */
    private String marginString;
    private String marginTopString;
    /**
     * Padding shorthand, with paddingLeftString kept as a separate field in the same way as
     * margin.
     */
    private String paddingString;
    private String paddingLeftString;
    /**
     * Border shorthand such as "1px solid #ccc"; top and bottom borders have their own fields.
     */
    private String borderString;
    private String borderTopString;
    private String borderBottomString;
    /**
     * Corner radius text, for example "4px".
     */
    private String borderRadiusString;
    /**
     * Text colour and background colour are separate strings; any CSS colour syntax passes through
     * untouched.
     */
    private String colorString;
    private String backgroundColorString;
    /**
     * Font size and weight as text, for example "14px" with "bold" or "600".
     */
    private String fontSizeString;
    private String fontWeightString;
    /**
     * Alignment keyword such as "left", "center" or "right".
     */
    private String textAlignString;
    /**
     * White-space keyword; "nowrap" keeps text on one line.
     */
    private String whiteSpaceString;
    /**
     * Display keyword; "none" hides the element.
     */
    private String displayString;
    /**
     * Cursor keyword, for example "pointer" on clickable elements.
     */
    private String cursorString;
    /**
     * Position keyword; in CSS, rightString only takes effect when position is not static.
     */
    private String positionString;
    private String rightString;

    public String getWidthString() {
        return widthString;
    }

    /**
     * Returns this so further setters can be chained on the same instance.
     */
    public StylePojo setWidthString(String widthString) {
        this.widthString = widthString;
        return this;
    }

    public String getMinWidthString() {
        return minWidthString;
    }

    public StylePojo setMinWidthString(String minWidthString) {
        this.minWidthString = minWidthString;
        return this;
    }

    public String getHeightString() {
        return heightString;
    }

    public StylePojo setHeightString(String heightString) {
        this.heightString = heightString;
        return this;
    }

    public String getLineHeightString() {
        return lineHeightString;
    }

    public StylePojo setLineHeightString(String lineHeightString) {
        this.lineHeightString = lineHeightString;
        return this;
    }

    public String getMarginString() {
        return marginString;
    }

    public StylePojo setMarginString(String marginString) {
        this.marginString = marginString;
        return this;
    }

    public String getMarginTopString() {
        return marginTopString;
    }

    public StylePojo setMarginTopString(String marginTopString) {
        this.marginTopString = marginTopString;
        return this;
    }

    public String getPaddingString() {
        return paddingString;
    }

    public StylePojo setPaddingString(String paddingString) {
        this.paddingString = paddingString;
        return this;
    }

    public String getPaddingLeftString() {
        return paddingLeftString;
    }

    public StylePojo setPaddingLeftString(String paddingLeftString) {
        this.paddingLeftString = paddingLeftString;
        return this;
    }

    public String getBorderString() {
        return borderString;
    }

    public StylePojo setBorderString(String borderString) {
        this.borderString = borderString;
        return this;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public StylePojo setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
        return this;
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public StylePojo setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
        return this;
    }

    public String getBorderRadiusString() {
        return borderRadiusString;
    }

    public StylePojo setBorderRadiusString(String borderRadiusString) {
        this.borderRadiusString = borderRadiusString;
        return this;
    }

    public String getColorString() {
        return colorString;
    }

    public StylePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public StylePojo setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
        return this;
    }

    public String getFontSizeString() {
        return fontSizeString;
    }

    public StylePojo setFontSizeString(String fontSizeString) {
        this.fontSizeString = fontSizeString;
        return this;
    }

    public String getFontWeightString() {
        return fontWeightString;
    }

    public StylePojo setFontWeightString(String fontWeightString) {
        this.fontWeightString = fontWeightString;
        return this;
    }

    public String getTextAlignString() {
        return textAlignString;
    }

    public StylePojo setTextAlignString(String textAlignString) {
        this.textAlignString = textAlignString;
        return this;
    }

    public String getWhiteSpaceString() {
        return whiteSpaceString;
    }

    public StylePojo setWhiteSpaceString(String whiteSpaceString) {
        this.whiteSpaceString = whiteSpaceString;
        return this;
    }

    public String getDisplayString() {
        return displayString;
    }

    public StylePojo setDisplayString(String displayString) {
        this.displayString = displayString;
        return this;
    }

    public String getCursorString() {
        return cursorString;
    }

    public StylePojo setCursorString(String cursorString) {
        this.cursorString = cursorString;
        return this;
    }

    public String getPositionString() {
        return positionString;
    }

    public StylePojo setPositionString(String positionString) {
        this.positionString = positionString;
        return this;
    }

    public String getRightString() {
        return rightString;
    }

    public StylePojo setRightString(String rightString) {
        this.rightString = rightString;
        return this;
    }
}
