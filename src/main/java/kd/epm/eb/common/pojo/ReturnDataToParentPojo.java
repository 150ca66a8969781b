/*
 * Carries what a child page returns to its parent on close: a type string and a parameter string.
 * Setters return this for chaining; paramString is kept as raw text and not parsed here.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 子界面关闭时返回父界面的数据：按下的按钮（如 btnok）及其参数（JSON）
 */
public class ReturnDataToParentPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String typeString;
    private String paramString;

    public String getTypeString() {
        return typeString;
    }

    public ReturnDataToParentPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public String getParamString() {
        return paramString;
    }

    public ReturnDataToParentPojo setParamString(String paramString) {
        this.paramString = paramString;
        return this;
    }
}
