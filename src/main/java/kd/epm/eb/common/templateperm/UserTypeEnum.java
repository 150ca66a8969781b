/*
 * Maps the two kinds of permission holder to the lowercase codes returned by getCode.
 */
package kd.epm.eb.common.templateperm;

/**
 * 权限对象的类别：用户或用户组
 */
public enum UserTypeEnum {
    USER("user"),
    USERGROUP("usergroup");

    private final String code;

    UserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
