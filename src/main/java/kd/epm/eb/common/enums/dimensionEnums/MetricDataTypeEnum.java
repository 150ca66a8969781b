/*
 * Metric member data types keyed by the index stored on the member, plus helpers that sort an
 * index into the number, date or string kinds.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量成员的数据类型，索引为度量成员 datatype 字段保存的值
 */
public enum MetricDataTypeEnum {
    CURRENCY("1"),
    NONMONETARY("2"),
    RATE("3"),
    TEXT("4"),
    ENUM("5"),
    DATE("6"),
    DIFF("7");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * An unknown index gives null.
     */
    public static MetricDataTypeEnum getByIndex(String index) {
        for (MetricDataTypeEnum type : values()) {
            if (type.index.equals(index)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Currency, non-monetary and rate metrics hold numbers.
     */
    public static boolean isNumber(String index) {
        // Calling equals on the constant's index means a null argument returns false instead of
        // throwing. DIFF ("7") belongs to none of the three groups.
        return CURRENCY.index.equals(index) || NONMONETARY.index.equals(index) || RATE.index.equals(index);
    }

    public static boolean isDate(String index) {
        // Only DATE, index "6", counts as a date.
        return DATE.index.equals(index);
    }

    /**
     * Text and enumeration metrics hold strings.
     */
    public static boolean isString(String index) {
        return TEXT.index.equals(index) || ENUM.index.equals(index);
    }
}
