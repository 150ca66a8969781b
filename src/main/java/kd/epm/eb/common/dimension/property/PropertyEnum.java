/*
 * Maps the list, text and date kinds of custom property to the stored codes "1", "2" and "3".
 */
package kd.epm.eb.common.dimension.property;

/**
 * 自定义属性的类型（eb_customproperty.type）：列表型有属性值，文本型与日期型没有
 */
public enum PropertyEnum {

    LIST("1"),
    TEXT("2"),
    DATE("3");

    private final String type;

    PropertyEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
