/*
 * Defines the two sort directions, each pairing a stored code ("0" ascending, "1" descending) with
 * a localized label. of() maps a stored code back to its constant.
 */
package kd.epm.eb.formplugin.utils;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 排序方向
 *
 */
public enum SortDirectionEnum {

    ASC("0", getAsc()),
    DESC("1", getDesc());

    private final String value;
    private final MultiLangEnumBridge desc;

    SortDirectionEnum(String value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call asks the bridge for the label through loadKDString instead of returning a stored
     * string.
     */
    public String getDescription() {
        return this.desc.loadKDString();
    }

    public boolean isAsc() {
        return this == SortDirectionEnum.ASC;
    }

    /**
     * Linear scan over values(); an unknown or null code returns null rather than throwing, so
     * callers must check the result.
     */
    public static SortDirectionEnum of(String value) {
        for (SortDirectionEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getAsc() {
        return new MultiLangEnumBridge("升序","SortDirectionEnum_0","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDesc() {
        return new MultiLangEnumBridge("降序","SortDirectionEnum_1","epm-eb-formplugin");
    }

}
