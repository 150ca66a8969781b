/*
 * Links each application's stored index to its lower-case application code.
 */
package kd.epm.eb.common.enums;

/**
 * 应用类型：index 存于模型的 reporttype 与用户选择的 application；appnum 为应用编码。
 */
public enum ApplicationTypeEnum {

    EB("1", "eb"),
    BGM("2", "bgm"),
    BGBD("3", "bgbd"),
    BGC("4", "bgc"),
    BGMD("7", "bgmd");

    private final String index;
    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * Ignores case, so "BGC" and "bgc" both give BGC; a null or unknown code gives null.
     */
    public static ApplicationTypeEnum getEnumByAppnum(String appnum) {
        for (ApplicationTypeEnum e : values()) {
            if (e.appnum.equalsIgnoreCase(appnum)) {
                return e;
            }
        }
        return null;
    }
}
