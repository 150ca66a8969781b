/*
 * The constants store no code, so name() and ordinal are their only identity.
 */
package kd.epm.eb.common.applytemplatecolumn;

/**
 * 动态列的字段类型
 */
public enum FieldTypeEnum {
    TextField,
    NumberField,
    BaseDataField
}
