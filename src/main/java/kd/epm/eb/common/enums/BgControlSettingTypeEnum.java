/*
 * Lists the period settings for budget control by their stored number text.
 */
package kd.epm.eb.common.enums;

/**
 * 预算控制的期间设置方式：按月、季、半年、年、整个期间控制，或按月、季、年逐期累计控制
 */
public enum BgControlSettingTypeEnum {
    MONTH("month"),
    QUARTER("quarter"),
    YEAR("year"),
    HALFYEAR("halfyear"),
    WHOLE_PERIOD("wholeperiod"),
    MONTH_ADDUP("monthaddup"),
    HALFYEAR_ADDUP("halfyearaddup"),
    MONTH_HALFYEAR_ADDUP("monthhalfyearaddup"),
    MONTH_QUARTER_ADDUP("monthquarteraddup"),
    MONTH_MODEL_ADDUP("monthmodeladdup"),
    QUARTER_ADDUP("quarteraddup"),
    YEAR_MODEL_ADDIP("yearmodeladdup");

    private final String number;

    BgControlSettingTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** 按月逐期累计的控制方式：月累计，及在半年、季、整个期间内的月累计 */
    public static boolean isMonthAddUp(String number) {
        // True for exactly these five numbers; quarteraddup and yearmodeladdup give false, and so
        // does null, since equals(null) is false.
        return MONTH_ADDUP.number.equals(number) || HALFYEAR_ADDUP.number.equals(number) || MONTH_HALFYEAR_ADDUP.number.equals(number)
                || MONTH_QUARTER_ADDUP.number.equals(number) || MONTH_MODEL_ADDUP.number.equals(number);
    }
}
