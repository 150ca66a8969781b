/*
 * Serializable, immutable holder for the control type of one operation. `BgmdMainSubController`
 * passes this type to the helper when it flags sub-model records.
 */
package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;

/**
 * 主子体系管控：一个操作按钮的管控类型
 */
public class MainSubControlMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String controlType;

    public MainSubControlMsg(String controlType) {
        this.controlType = controlType;
    }

    public String getControlType() {
        return controlType;
    }
}
