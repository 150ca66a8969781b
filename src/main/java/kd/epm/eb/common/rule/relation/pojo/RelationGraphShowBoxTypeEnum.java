/*
 * CONTEXTMENU has ordinal 0 and MOURCE has ordinal 1. name() returns MOURCE exactly as spelled
 * here.
 */
package kd.epm.eb.common.rule.relation.pojo;

/**
 * 关系图提示框的类型：右键菜单、鼠标悬停框。
 */
public enum RelationGraphShowBoxTypeEnum {
    CONTEXTMENU,
    MOURCE
}
