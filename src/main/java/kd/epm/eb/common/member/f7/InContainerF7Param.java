/*
 * Carries the settings for opening the member picker inside another page's container. Each setter
 * only stores its value. It is Serializable, like the MemberF7Parameter that holds it.
 */
package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.Set;

import kd.bos.form.StyleCss;

/**
 * 嵌在其他页面容器中打开的成员选择控件：所在页面、目标容器、隐藏的控件、样式、模板区域与行列焦点成员
 */
public class InContainerF7Param implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identifies the hosting page, while targetKey names the container inside it.
     */
    private String pageId;
    /**
     * Keys of the picker controls to hide when it is embedded.
     */
    private Set<String> hideCtlKeys;
    private String targetKey;
    private StyleCss styleCss;
    private String templateArea;
    /**
     * Number of the row or column member that has focus when the picker opens.
     */
    private String rowColFocusNodeNumber;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setHideCtlKeys(Set<String> hideCtlKeys) {
        this.hideCtlKeys = hideCtlKeys;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setStyleCss(StyleCss styleCss) {
        this.styleCss = styleCss;
    }

    public void setTemplateArea(String templateArea) {
        this.templateArea = templateArea;
    }

    public void setRowColFocusNodeNumber(String rowColFocusNodeNumber) {
        this.rowColFocusNodeNumber = rowColFocusNodeNumber;
    }
}
