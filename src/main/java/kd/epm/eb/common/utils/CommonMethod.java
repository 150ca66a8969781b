/*
 * Contract that gives plugins a field value, with a fallback default.
 */
package kd.epm.eb.common.utils;

/**
 * 页面插件取字段值：字段为空时取默认值
 */
public interface CommonMethod {

    Object getValue(String key, Object defaultValue);
}
