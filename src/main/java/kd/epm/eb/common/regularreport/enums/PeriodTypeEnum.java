/*
 * Enumerates period types, each with a code string and a default Chinese name, and looks up
 * localized names by code.
 */
package kd.epm.eb.common.regularreport.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报送任务的期间类型
 */
public enum PeriodTypeEnum {
    YEAR("1", "年度"),
    HALF_YEAR("2", "半年度"),
    QUARTER("3", "季度"),
    MONTH("4", "月度");

    private final String value;
    private final String name;

    PeriodTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        // Loads text under the key "PeriodTypeEnum_" plus the code, passing the stored name as the
        // text; QUARTER uses key PeriodTypeEnum_3.
        return ResManager.loadKDString(name, "PeriodTypeEnum_" + value, "epm-eb-common");
    }

    /** 按值取名称；值不认识时为空串。 */
    public static String getNameByValue(String value) {
        for (PeriodTypeEnum type : values()) {
            // Calls equals on the constant's code, so a null argument matches nothing and yields
            // the empty string.
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return "";
    }
}
