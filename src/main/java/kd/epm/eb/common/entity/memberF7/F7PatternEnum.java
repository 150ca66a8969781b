/*
 * Only one selection mode, FLOAT, is defined.
 */
package kd.epm.eb.common.entity.memberF7;

/**
 * 成员选择的模式：FLOAT 为浮动设置，选择结果带是否浮动
 */
public enum F7PatternEnum {
    FLOAT
}
