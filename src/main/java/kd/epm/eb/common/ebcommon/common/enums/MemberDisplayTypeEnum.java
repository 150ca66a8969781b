/*
 * Lists the eleven ways a member can be shown. Each has an integer index, stored as the dropdown
 * value, and a MultiLangEnumBridge display name built from a Chinese text, a key and
 * "epm-eb-common". getMemberDisplayTypeByIndex turns a stored index back into its constant.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 成员显示方式（下拉项值为 index）
 */
public enum MemberDisplayTypeEnum {
    /**
     * Indexes run from 1 to 11 with no gaps and must stay unique, because the lookup returns the
     * first constant whose index matches.
     */
    NAME(1, new MultiLangEnumBridge("名称", "MemberDisplayTypeEnum_1", "epm-eb-common")),
    NUMBER(2, new MultiLangEnumBridge("编码", "MemberDisplayTypeEnum_2", "epm-eb-common")),
    NAMEANDNUMBER(3, new MultiLangEnumBridge("名称+编码", "MemberDisplayTypeEnum_3", "epm-eb-common")),
    NUMBERANDNAME(4, new MultiLangEnumBridge("编码+名称", "MemberDisplayTypeEnum_4", "epm-eb-common")),
    SIMPLENAME(5, new MultiLangEnumBridge("简称", "MemberDisplayTypeEnum_5", "epm-eb-common")),
    SIMNAMENUMBER(6, new MultiLangEnumBridge("简称+编码", "MemberDisplayTypeEnum_6", "epm-eb-common")),
    NUMBERSIMNAME(7, new MultiLangEnumBridge("编码+简称", "MemberDisplayTypeEnum_7", "epm-eb-common")),
    LONGNUMBER(8, new MultiLangEnumBridge("长编码", "MemberDisplayTypeEnum_8", "epm-eb-common")),
    LONGNAME(9, new MultiLangEnumBridge("长名称", "MemberDisplayTypeEnum_9", "epm-eb-common")),
    LONGNAMENUMBER(10, new MultiLangEnumBridge("长名称+长编码", "MemberDisplayTypeEnum_10", "epm-eb-common")),
    LONGNUMBERNAME(11, new MultiLangEnumBridge("长编码+长名称", "MemberDisplayTypeEnum_11", "epm-eb-common"));

    private final int index;
    private final MultiLangEnumBridge displayName;

    MemberDisplayTypeEnum(int index, MultiLangEnumBridge displayName) {
        this.index = index;
        this.displayName = displayName;
    }

    public int getIndex() {
        return index;
    }

    public MultiLangEnumBridge getDisplayName() {
        return displayName;
    }

    /**
     * An unknown or null index gives null.
     */
    public static MemberDisplayTypeEnum getMemberDisplayTypeByIndex(Integer index) {
        // Checked first, because the comparison below unboxes index, and unboxing null would throw
        // NullPointerException.
        if (index == null) {
            return null;
        }
        for (MemberDisplayTypeEnum type : values()) {
            // For example, index 3 matches NAMEANDNUMBER, while 0 or 12 match nothing and fall
            // through to null.
            if (type.index == index) {
                return type;
            }
        }
        return null;
    }
}
