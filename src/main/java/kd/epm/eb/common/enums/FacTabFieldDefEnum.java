/*
 * Names the single measure field of cube data, whose field key is money.
 */
package kd.epm.eb.common.enums;

/**
 * 多维数据的度量字段
 */
public enum FacTabFieldDefEnum {

    FIELD_MONEY("money");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
