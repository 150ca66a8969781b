/*
 * Only the success state is defined, stored as the text "1".
 */
package kd.epm.eb.common.enums;

/**
 * 抵销执行的结果状态
 */
public enum OffsetExecuteStatusEnum {

    SUCCESS("1");

    private final String index;

    OffsetExecuteStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
