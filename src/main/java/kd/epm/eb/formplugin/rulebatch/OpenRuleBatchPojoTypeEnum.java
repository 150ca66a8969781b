/*
 * The three ways a batch rule scheme form can be opened.
 */
package kd.epm.eb.formplugin.rulebatch;

/**
 * 打开批量规则方案的方式：新建、复制、打开
 */
public enum OpenRuleBatchPojoTypeEnum {
    NEW,
    COPY,
    OPEN
}
