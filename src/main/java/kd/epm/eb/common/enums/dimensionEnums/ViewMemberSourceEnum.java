/*
 * View member source codes; only the preset source exists, and it is stored as "1".
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 视图成员来源（membersource）：预置
 */
public enum ViewMemberSourceEnum {
    PRESET("1");

    private final String index;

    ViewMemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
