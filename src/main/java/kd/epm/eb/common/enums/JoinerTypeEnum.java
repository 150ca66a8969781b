/*
 * Maps each stored joiner index to the character placed between parts of an export file name.
 */
package kd.epm.eb.common.enums;

/**
 * 导出文件命名的连接符：索引 → 符号
 */
public enum JoinerTypeEnum {
    NO("0", ""),
    UNDER_LINE("1", "_"),
    MIDDLE_LINE("2", "-"),
    DOT("3", ".");

    private final String index;
    private final String sign;

    JoinerTypeEnum(String index, String sign) {
        this.index = index;
        this.sign = sign;
    }

    public String getIndex() {
        return index;
    }

    public String getSign() {
        return sign;
    }

    /**
     * An unknown or null index gives no sign.
     */
    public static String getSignByIndex(String index) {
        for (JoinerTypeEnum joiner : values()) {
            if (joiner.index.equals(index)) {
                return joiner.sign;
            }
        }
        // Same result as NO, so an unknown index cannot be told apart from choosing no joiner;
        // e.g. "2" gives "-" but "9" gives no sign.
        return "";
    }
}
