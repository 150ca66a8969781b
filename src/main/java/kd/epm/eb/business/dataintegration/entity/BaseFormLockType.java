/*
 * Passed by constant name as the lockType parameter when the base info form opens.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 基本信息界面锁定的字段：只锁类型，或类型和名称
 */
public enum BaseFormLockType {
    TYPE,
    TYPEANDNAME
}
