/*
 * Category of one row in the member range picker: member, property, variable or system variable.
 * Each category has its string index, and a lookup turns a stored value back into the category.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 成员范围选择（F7）中一行的类别：成员、属性、变量、系统变量。序号存于行的 type。
 */
public enum RangeF7PropertyCataEnum {

    Member("1"),
    Property("2"),
    Var("3"),
    SysVar("4");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** 按序号取类别，未知时为 null。 */
    public static RangeF7PropertyCataEnum of(Object index) {
        if (index == null) {
            return null;
        }
        for (RangeF7PropertyCataEnum e : values()) {
            // The value is compared through toString, so the Integer 2 and the String "2" both
            // give Property.
            if (e.index.equals(index.toString())) {
                return e;
            }
        }
        return null;
    }
}
