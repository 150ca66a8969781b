/*
 * Maps the unissued and issued states of a target issue record to the stored codes "0" and "1".
 */
package kd.epm.eb.common.decompose.entity;

/**
 * 目标下达记录（bgm_targetschemerecord）的状态
 */
public enum TargetSchemeRecordStatusEnum {
    UNISSUED("0"),
    ISSUED("1");

    private final String value;

    TargetSchemeRecordStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
