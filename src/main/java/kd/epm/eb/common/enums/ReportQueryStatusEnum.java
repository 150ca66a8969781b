/*
 * Ties each workbench tab key to the report status number it filters on, with ALL using the word
 * all, and builds the tab caption with a count. The numbers 1 to 4 match those of UNPREPARED,
 * TEMPSAVE, UNDERWAY and COMPLETED in BgTaskStateEnum.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工作台报表列表的状态页签：页签键 → 报表状态
 */
public enum ReportQueryStatusEnum {
    ALL("tab_all", "all"),
    UNPREPARED("tab_unprepared", "1"),
    TEMPSAVE("tab_tempsave", "2"),
    UNDERWAY("tab_underway", "3"),
    COMPLETED("tab_completed", "4");

    private final String key;
    private final String number;

    ReportQueryStatusEnum(String key, String number) {
        this.key = key;
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public String getNumber() {
        return number;
    }

    public static ReportQueryStatusEnum getEnumByKey(String key) {
        for (ReportQueryStatusEnum status : values()) {
            // Exact match; a null key matches nothing, since equals(null) is false.
            if (status.key.equals(key)) {
                return status;
            }
        }
        return null;
    }

    /**
     * 页签名称，带数量，如“全部(3)”
     */
    public static String getMessage(String key, Integer count) {
        ReportQueryStatusEnum status = getEnumByKey(key);
        // Unknown or null keys give an empty caption rather than throwing.
        if (status == null) {
            return "";
        }
        String name;
        // Labels are loaded on each call in the current language; COMPLETED reads 已审批 here, not
        // the 已完成 name used by BgTaskStateEnum.
        switch (status) {
            case UNPREPARED:
                name = ResManager.loadKDString("未编制", "ReportQueryStatusEnum_1", "epm-eb-common");
                break;
            case TEMPSAVE:
                name = ResManager.loadKDString("暂存", "ReportQueryStatusEnum_2", "epm-eb-common");
                break;
            case UNDERWAY:
                name = ResManager.loadKDString("审批中", "ReportQueryStatusEnum_3", "epm-eb-common");
                break;
            case COMPLETED:
                name = ResManager.loadKDString("已审批", "ReportQueryStatusEnum_4", "epm-eb-common");
                break;
            // Only ALL reaches here, since every other constant has its own case.
            default:
                name = ResManager.loadKDString("全部", "ReportQueryStatusEnum_0", "epm-eb-common");
        }
        // A null count shows as 0; e.g. tab_underway with 5 gives 审批中(5).
        return name + "(" + (count == null ? 0 : count) + ")";
    }
}
