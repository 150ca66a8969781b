/*
 * Carries the content of a dynamic alert box: page title, title, description, message body,
 * operation type and style. Unlike CellPojo, its setters return nothing, so they cannot be
 * chained. Every field starts null until it is set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 动态提示框的内容：页面标题、标题、说明、消息正文、按钮类型（如 know、read_more）与尺寸
 */
public class DynamicAlertPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private String titleString;
    private String descriptionString;
    private String messageString;
    /**
     * Stored as free text; nothing here limits it to particular button types.
     */
    private String operationTypeString;
    /**
     * The style object is stored by reference, so later changes to it show through this holder.
     */
    private StylePojo stylePojo;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }
}
