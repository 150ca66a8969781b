/*
 * Each process source has a number equal to its constant name and a numeric index text.
 */
package kd.epm.eb.common.enums;

/**
 * 报表流程的来源类型：编码（与枚举名相同）存于报表流程与页面缓存，序号用于审批提交。
 */
public enum ProcessTypeEnum {

    REPORT("REPORT", "1"),
    TASK("TASK", "2"),
    RULE("RULE", "3"),
    EXAMINE("EXAMINE", "4");

    private final String number;
    private final String index;

    ProcessTypeEnum(String number, String index) {
        this.number = number;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public String getIndex() {
        return index;
    }

    public static ProcessTypeEnum getEnumByNumber(String number) {
        // Case-sensitive, so "TASK" gives TASK with index "2", but "task" gives null.
        for (ProcessTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Same lookup under a second name; both return null when nothing matches.
     */
    public static ProcessTypeEnum getProcessTypeByNumber(String number) {
        return getEnumByNumber(number);
    }
}
