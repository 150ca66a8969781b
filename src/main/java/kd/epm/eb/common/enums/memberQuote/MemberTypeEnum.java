/*
 * Kinds of object that can be referenced, with no stored code; only the names and their order
 * define them.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型
 */
public enum MemberTypeEnum {
    TEMPLATE,
    RULE,
    VARIABLE,
    MEMBER
}
