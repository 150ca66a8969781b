/*
 * Lists the ways dimension members can be sorted, each pairing a persisted code from "0" to "3"
 * with a localized label. of() turns a stored code back into its constant.
 */
package kd.epm.eb.formplugin.utils;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 排序维度值方式
 *
 */
public enum SortOrderByEnum {

    /**
     * Lookup in of() matches on these code strings, not on ordinal, so reordering the constants
     * does not change how stored codes resolve.
     */
    SHOW_NUMBER("0", getShowNumber()),
    NAME("1", getName()),
    MEMBER_SEQ("2", getMemberSeq()),
    NUMBER("3", getNumber());

    private final String value;

    private final MultiLangEnumBridge desc;

    SortOrderByEnum(String value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return this.desc.loadKDString();
    }

    /**
     * Returns null for a null or unrecognised code, so callers must handle a missing sort mode
     * themselves.
     */
    public static SortOrderByEnum of(String value) {
        for (SortOrderByEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getShowNumber() {
        return new MultiLangEnumBridge("编码","SortOrderByEnum_0","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getName() {
        return new MultiLangEnumBridge( "名称","SortOrderByEnum_1","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMemberSeq() {
        return new MultiLangEnumBridge("维度成员顺序","SortOrderByEnum_2","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getNumber() {
        return new MultiLangEnumBridge("内码","SortOrderByEnum_3","epm-eb-formplugin");
    }

}
