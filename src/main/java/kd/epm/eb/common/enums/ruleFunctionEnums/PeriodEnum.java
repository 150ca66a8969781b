/*
 * Period granularities from year down to month, each holding the one-letter prefix that the enum's
 * own comment places after "." in a period code.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * 期间粒度，key 为预算期间编码中“.”后的前缀：年、半年、季、月。
 */
public enum PeriodEnum {
    Y("Y"),
    H("H"),
    Q("Q"),
    M("M");

    private final String key;

    PeriodEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
