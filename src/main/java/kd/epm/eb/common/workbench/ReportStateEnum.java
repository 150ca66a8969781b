/*
 * Pairs each report status code with the color shown for it in the list; getColorByNumber maps a
 * code back to its color.
 */
package kd.epm.eb.common.workbench;

/**
 * 报表状态在列表中的颜色
 */
public enum ReportStateEnum {
    UNPREPARED("1", "#999999"),
    TEMPSAVE("2", "#FF991C"),
    UNDERWAY("3", "#276FF5"),
    COMPLETED("4", "#1BA854"),
    INCOMPLETE("5", "#FB2323");

    private final String number;
    private final String color;

    ReportStateEnum(String number, String color) {
        this.number = number;
        this.color = color;
    }

    public String getNumber() {
        return number;
    }

    /**
     * An unknown status has no color.
     */
    public static String getColorByNumber(String number) {
        for (ReportStateEnum state : values()) {
            // Matching is done by the constant's number, so a null argument matches nothing and
            // returns null instead of throwing.
            if (state.number.equals(number)) {
                return state.color;
            }
        }
        return null;
    }
}
