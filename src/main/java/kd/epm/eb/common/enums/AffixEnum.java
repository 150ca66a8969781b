/*
 * Two affix positions whose codes match the lower-case constant names.
 */
package kd.epm.eb.common.enums;

/**
 * 标题的前缀、后缀
 */
public enum AffixEnum {

    prefix("prefix"),
    suffix("suffix");

    private final String code;

    AffixEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
