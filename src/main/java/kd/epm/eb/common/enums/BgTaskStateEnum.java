package kd.epm.eb.common.enums;

/**
 * 编制任务（上报流程）状态：number 存于上报流程的 fstatus / status。
 */
public enum BgTaskStateEnum {
    UNPREPARED("1"),
    TEMPSAVE("2"),
    UNDERWAY("3"),
    COMPLETED("4"),
    INCOMPLETE("5"),
    READONLY("6"),
    UNSTARTED("7"),
    UNREAD("8"),
    OVERDUE("9");

    private final String number;

    BgTaskStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static BgTaskStateEnum getEnumByNumber(String number) {
        for (BgTaskStateEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
