/*
 * Keeps the org range values 10 to 70 and borrows their display names from the member range enum
 * of the same value, so lookup by name depends on that enum's labels.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 组织范围：按值（10 至 70）存于分配记录与控制规则中；各值与成员范围（kd.epm.eb.common.enums.RangeEnum）的同值范围相同，
 * 名称取自该范围。60、70 为层级范围。
 */
public enum RangeEnum {

    VALUE_10(10),
    VALUE_20(20),
    VALUE_30(30),
    VALUE_40(40),
    VALUE_50(50),
    VALUE_60(60),
    VALUE_70(70);

    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        // Every value from 10 to 70 exists in the member range enum, so the lookup finds a match;
        // e.g. VALUE_50 gives the label of ALL, 成员及所有下级.
        return kd.epm.eb.common.enums.RangeEnum.getRangeByVal(value).getName();
    }

    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByName(String name) {
        for (RangeEnum e : values()) {
            // Compares against the borrowed labels, e.g. 成员及所有下级 gives VALUE_50; null or unknown
            // text matches nothing and gives null.
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
