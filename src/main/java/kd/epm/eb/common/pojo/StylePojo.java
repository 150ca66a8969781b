package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 前端元素的样式。
 */
public class StylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String widthString;
    private String heightString;
    private String lineHeightString;
    private String marginString;
    private String paddingString;
    private String paddingLeftString;
    private String borderString;
    private String borderTopString;
    private String borderBottomString;
    private String borderRadiusString;
    private String colorString;
    private String backgroundColorString;
    private String fontSizeString;
    private String fontWeightString;
    private String textAlignString;
    private String whiteSpaceString;
    private String displayString;
    private String cursorString;

    public String getWidthString() {
        return widthString;
    }

    public void setWidthString(String widthString) {
        this.widthString = widthString;
    }

    public String getHeightString() {
        return heightString;
    }

    public void setHeightString(String heightString) {
        this.heightString = heightString;
    }

    public String getLineHeightString() {
        return lineHeightString;
    }

    public void setLineHeightString(String lineHeightString) {
        this.lineHeightString = lineHeightString;
    }

    public String getMarginString() {
        return marginString;
    }

    public void setMarginString(String marginString) {
        this.marginString = marginString;
    }

    public String getPaddingString() {
        return paddingString;
    }

    public void setPaddingString(String paddingString) {
        this.paddingString = paddingString;
    }

    public String getPaddingLeftString() {
        return paddingLeftString;
    }

    public void setPaddingLeftString(String paddingLeftString) {
        this.paddingLeftString = paddingLeftString;
    }

    public String getBorderString() {
        return borderString;
    }

    public void setBorderString(String borderString) {
        this.borderString = borderString;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public void setBorderTopString(String borderTopString) {
        this.borderTopString = borderTopString;
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public void setBorderBottomString(String borderBottomString) {
        this.borderBottomString = borderBottomString;
    }

    public String getBorderRadiusString() {
        return borderRadiusString;
    }

    public void setBorderRadiusString(String borderRadiusString) {
        this.borderRadiusString = borderRadiusString;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public void setBackgroundColorString(String backgroundColorString) {
        this.backgroundColorString = backgroundColorString;
    }

    public String getFontSizeString() {
        return fontSizeString;
    }

    public void setFontSizeString(String fontSizeString) {
        this.fontSizeString = fontSizeString;
    }

    public String getFontWeightString() {
        return fontWeightString;
    }

    public void setFontWeightString(String fontWeightString) {
        this.fontWeightString = fontWeightString;
    }

    public String getTextAlignString() {
        return textAlignString;
    }

    public void setTextAlignString(String textAlignString) {
        this.textAlignString = textAlignString;
    }

    public String getWhiteSpaceString() {
        return whiteSpaceString;
    }

    public void setWhiteSpaceString(String whiteSpaceString) {
        this.whiteSpaceString = whiteSpaceString;
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    public String getCursorString() {
        return cursorString;
    }

    public void setCursorString(String cursorString) {
        this.cursorString = cursorString;
    }
}
