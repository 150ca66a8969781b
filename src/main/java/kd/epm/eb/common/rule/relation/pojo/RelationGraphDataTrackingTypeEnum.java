/*
 * The declaration order is NODE then CELL, so ordinal() gives 0 and 1, and reordering the
 * constants changes any stored ordinal.
 */
package kd.epm.eb.common.rule.relation.pojo;

/**
 * 数据追踪项的类型：节点或单元格。
 */
public enum RelationGraphDataTrackingTypeEnum {
    NODE,
    CELL
}
