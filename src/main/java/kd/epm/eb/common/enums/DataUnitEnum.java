/*
 * Pairs each stored unit number from 0 to 4 with a label loaded on every getName call.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数据单位：索引即保存的单位值
 */
public enum DataUnitEnum {
    YUAN(0, "元", "DataUnitEnum_0"),
    THOUSAND(1, "千", "DataUnitEnum_1"),
    TEN_THOUSAND(2, "万", "DataUnitEnum_2"),
    MILLION(3, "百万", "DataUnitEnum_3"),
    HUNDRED_MILLION(4, "亿", "DataUnitEnum_4");

    private final int index;
    private final String name;
    private final String key;

    DataUnitEnum(int index, String name, String key) {
        this.index = index;
        this.name = name;
        this.key = key;
    }

    public String getName() {
        // Key and project locate the text for the current language, e.g. DataUnitEnum_2 for
        // TEN_THOUSAND.
        return ResManager.loadKDString(name, key, "epm-eb-common");
    }

    /**
     * An unknown index gives YUAN, so a report always has a unit.
     */
    public static DataUnitEnum getEnumByIndex(int index) {
        // Linear scan over the five units; e.g. 3 gives MILLION, while -1 or 9 fall through to
        // YUAN.
        for (DataUnitEnum unit : values()) {
            if (unit.index == index) {
                return unit;
            }
        }
        return YUAN;
    }
}
