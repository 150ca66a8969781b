/*
 * Maps the saved, started and finished states of a decompose scheme to the stored codes "0", "1"
 * and "2".
 */
package kd.epm.eb.common.decompose.entity;

/**
 * 分解方案（eb_decompose_scheme）的状态
 */
public enum DecomposeSchemeStatus {
    SAVE("0"),
    START("1"),
    FINISHED("2");

    private final String number;

    DecomposeSchemeStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
