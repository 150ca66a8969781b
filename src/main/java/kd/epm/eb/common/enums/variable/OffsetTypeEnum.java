/*
 * Period variable offset modes: "0" keeps the period fixed, while "1" shifts it with the base
 * year.
 */
package kd.epm.eb.common.enums.variable;

/**
 * 期间变量的偏移方式：固定期间，或随基准年自适应偏移。
 */
public enum OffsetTypeEnum {

    FIXED("0"),
    SELF_ADAPTION("1");

    private final String key;

    OffsetTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
