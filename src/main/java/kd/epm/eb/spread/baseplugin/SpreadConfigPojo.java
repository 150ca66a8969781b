/*
 * Serializable holder for one spreadsheet front-end flag; the setter returns this same instance,
 * so a caller can set the flag and pass the object on in one expression.
 */
package kd.epm.eb.spread.baseplugin;

import java.io.Serializable;

/**
 * 电子表格的前端配置：是否允许隐藏行列
 */
public class SpreadConfigPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enableHideBoolean;

    public boolean isEnableHideBoolean() {
        return enableHideBoolean;
    }

    public SpreadConfigPojo setEnableHideBoolean(boolean enableHideBoolean) {
        this.enableHideBoolean = enableHideBoolean;
        return this;
    }
}
