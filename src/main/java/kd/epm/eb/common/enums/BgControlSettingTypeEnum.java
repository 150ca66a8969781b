package kd.epm.eb.common.enums;

/**
 * 预算控制的期间设置方式：按月、季、年控制
 */
public enum BgControlSettingTypeEnum {
    MONTH("month"),
    QUARTER("quarter"),
    YEAR("year");

    private final String number;

    BgControlSettingTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
