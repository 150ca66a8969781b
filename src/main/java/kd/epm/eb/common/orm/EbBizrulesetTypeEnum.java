/*
 * Kind of rule entry; the constants carry no extra data.
 */
package kd.epm.eb.common.orm;

/**
 * 规则矩阵中一条规则的来源：新增、编辑已有规则、复制。
 */
public enum EbBizrulesetTypeEnum {
    NEW,
    EDIT,
    COPY
}
