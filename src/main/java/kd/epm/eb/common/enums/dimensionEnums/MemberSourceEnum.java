/*
 * Member source codes; only the preset source exists, and it is stored as "1".
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员来源（membersource）：预置
 */
public enum MemberSourceEnum {
    PRESET("1");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
