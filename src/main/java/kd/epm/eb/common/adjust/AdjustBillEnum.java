/*
 * Lists the kinds of adjustment bill. Only the overall kind is defined.
 */
package kd.epm.eb.common.adjust;

/**
 * 调整单的种类：整体调整
 */
public enum AdjustBillEnum {
    OVERALL
}
