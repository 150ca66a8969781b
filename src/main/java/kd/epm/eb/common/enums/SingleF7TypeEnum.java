package kd.epm.eb.common.enums;

/**
 * 单选成员 F7 的类型：页面按字段标识记下各成员字段打开哪一类 F7。
 */
public enum SingleF7TypeEnum {

    /** 普通成员 F7 */
    COMMON
}
