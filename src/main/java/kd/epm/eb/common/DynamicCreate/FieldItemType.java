/*
 * Lists the field kinds CreateItemApHelper.getFieldAp switches on to choose a field class.
 */
package kd.epm.eb.common.DynamicCreate;

/**
 * 动态创建的字段类型：文本、数值、下拉、复选框
 */
public enum FieldItemType {
    TEXT,
    NUMBER,
    COMBO,
    CHECKBO
}
