/*
 * Row and column member settings of dynamic templates, stored by number, with a reverse lookup
 * from a stored number to a setting.
 */
package kd.epm.eb.common.enums.template;

/**
 * 动态模板行列成员的设置类型：只读、隐藏
 */
public enum MemberSettingTypeEnum {

    READONLY("readonly"),
    HIDDEN("hidden");

    private final String number;

    MemberSettingTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static MemberSettingTypeEnum getByNumber(String number) {
        for (MemberSettingTypeEnum type : values()) {
            if (type.number.equals(number)) {
                return type;
            }
        }
        // An unknown or null number such as "Readonly" returns null, because the match is exact
        // and case-sensitive.
        return null;
    }
}
