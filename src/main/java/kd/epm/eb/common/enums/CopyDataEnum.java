/*
 * Stores state as text "0" to "3", with "0" meaning still executing.
 */
package kd.epm.eb.common.enums;

/**
 * 数据复制（版本复制、滚动初始化）的执行状态
 */
public enum CopyDataEnum {

    EXECUTING("0"),
    SUCCESS("1"),
    FAILED("2"),
    CANCEL("3");

    private final String index;

    CopyDataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
