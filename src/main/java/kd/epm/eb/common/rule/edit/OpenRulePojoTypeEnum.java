/*
 * OpenRulePojo stores its mode as a String, not as this enum.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 打开规则矩阵的方式：新增、编辑、复制。
 */
public enum OpenRulePojoTypeEnum {
    NEW,
    EDIT,
    COPY
}
