/*
 * Maps the control type index stored on a control method to a constant and gives its localized
 * name. The stored index is the only way back to a constant, through valueOfIndex.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 控制方式的控制规则：index 存于控制方式（eb_bgcontrolrulemain）的 controltype。
 */
public enum RuleControlTypeEnum {

    /** 刚性控制：超出可用余额时不允许提交 */
    RIGID("1", "刚性控制", "RuleControlTypeEnum_0"),
    /** 柔性控制：超出可用余额时提示，仍可提交 */
    FLEXIBLE("2", "柔性控制", "RuleControlTypeEnum_1"),
    /** 不控制 */
    NONE("3", "不控制", "RuleControlTypeEnum_2");

    private final String index;
    private final String name;
    private final String resKey;

    RuleControlTypeEnum(String index, String name, String resKey) {
        this.index = index;
        this.name = name;
        this.resKey = resKey;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "epm-eb-common");
    }

    /**
     * This is a linear scan with an exact string match. An unknown index such as "4", or a null
     * one, returns null, so callers must check the result before using it.
     */
    public static RuleControlTypeEnum valueOfIndex(String index) {
        for (RuleControlTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
