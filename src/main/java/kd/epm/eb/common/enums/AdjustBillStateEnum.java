/*
 * Pairs each adjust bill status code with a localized label.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整单状态：shortNumber 为单据 billstatus 字段保存的值。
 */
public enum AdjustBillStateEnum {
    SAVE("A", "暂存", "AdjustBillStateEnum_0"),
    SUBMIT("B", "已提交", "AdjustBillStateEnum_1"),
    PASS("C", "审核通过", "AdjustBillStateEnum_2"),
    DISCARD("D", "已废弃", "AdjustBillStateEnum_3");

    private final String shortNumber;
    private final String name;
    private final String key;

    AdjustBillStateEnum(String shortNumber, String name, String key) {
        this.shortNumber = shortNumber;
        this.name = name;
        this.key = key;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getName() {
        // Loads the label at call time for the current language from the key and project, passing
        // the Chinese text as the default; e.g. PASS uses AdjustBillStateEnum_2.
        return ResManager.loadKDString(name, key, "epm-eb-common");
    }
}
