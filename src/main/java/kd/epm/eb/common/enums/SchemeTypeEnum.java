/*
 * Two scheme types, each carrying the string stored for it: "0" for a copy scheme and "1" for a
 * data validation scheme.
 */
package kd.epm.eb.common.enums;

/**
 * 版本复制方案的类型：复制方案、数据生效（校验）方案
 */
public enum SchemeTypeEnum {

    COPY_SCHEME("0"),
    DATA_VALIDATION("1");

    private final String value;

    SchemeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
