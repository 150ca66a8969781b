/*
 * Task status codes stored in isclosed: "0" enabled, "1" closed, "2" unusable. The reverse lookup
 * never returns null.
 */
package kd.epm.eb.common.enums.task;

/**
 * 编制任务（eb_task.isclosed）的状态：启用、关闭（仍显示，置灰）、不可用（不再统计）
 */
public enum SubTaskStatusEnum {
    ENABLE("0"),
    CLOSE("1"),
    UNABLE("2");

    private final String value;

    SubTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 值不认识时为启用 */
    public static SubTaskStatusEnum getEnumByValue(String value) {
        for (SubTaskStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        // An unrecognized or null value is treated as enabled, so a bad code leaves the task
        // active rather than failing.
        return ENABLE;
    }
}
