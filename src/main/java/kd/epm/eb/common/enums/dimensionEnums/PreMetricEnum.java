package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量维度的预置成员（编码即名称）。
 */
public enum PreMetricEnum {
    /** 金额 */
    Money
}
