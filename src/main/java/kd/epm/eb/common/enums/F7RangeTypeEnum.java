/*
 * Three plain constants with no stored code.
 */
package kd.epm.eb.common.enums;

/**
 * 成员 F7 可选的范围：全部、精简、自定义
 */
public enum F7RangeTypeEnum {
    ALL,
    MINI,
    CUSTOMIZE
}
