/*
 * ordinal() gives 0 for RULE_NUMBER, 1 for RULE_MEMBER and 2 for BACKGROUND_COLOR.
 */
package kd.epm.eb.common.rule.relation.pojo;

/**
 * 关系图节点中的内容：规则编码、规则成员、底色标记。
 */
public enum RelationGraphTypeEnum {
    RULE_NUMBER,
    RULE_MEMBER,
    BACKGROUND_COLOR
}
