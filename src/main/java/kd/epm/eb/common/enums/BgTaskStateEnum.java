/*
 * Gives each task state its stored number and a localized name.
 */
package kd.epm.eb.common.enums;

/**
 * 编制任务（上报流程）状态：number 存于上报流程的 fstatus / status。
 */
public enum BgTaskStateEnum {
    UNPREPARED("1", "未编制"),
    TEMPSAVE("2", "暂存"),
    UNDERWAY("3", "审批中"),
    COMPLETED("4", "已完成"),
    INCOMPLETE("5", "未完成"),
    READONLY("6", "只读"),
    UNSTARTED("7", "未开始"),
    UNREAD("8", "未读"),
    OVERDUE("9", "已逾期");

    private final String number;
    private final String name;

    BgTaskStateEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /** 状态名称 */
    public String getName() {
        // The resource key is built from the number, e.g. OVERDUE uses BgTaskStateEnum_9, so
        // changing a number also changes which text is loaded.
        return kd.bos.dataentity.resource.ResManager.loadKDString(name, "BgTaskStateEnum_" + number, "epm-eb-common");
    }

    public String getNumber() {
        return number;
    }

    /**
     * Exact match on the number; null or unknown text gives null.
     */
    public static BgTaskStateEnum getEnumByNumber(String number) {
        for (BgTaskStateEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
