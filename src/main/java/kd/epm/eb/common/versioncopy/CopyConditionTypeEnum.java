/*
 * Maps each condition type to the one-character code stored in the type field of
 * VersionCopyConditionDto: "0", "s" or "t".
 */
package kd.epm.eb.common.versioncopy;

/**
 * 版本复制条件的类型：普通条件（复制范围），差异维度的源条件与目标条件
 */
public enum CopyConditionTypeEnum {

    NORMAL("0"),
    SRC("s"),
    TAR("t");

    private final String code;

    CopyConditionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
