/*
 * Only EAGER is acted on in the shown code, in dispatchCmd; LAZY beans are never stored by the
 * dispatcher.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 作用域 bean 的载入方式：EAGER 在分发时随事件一起放入作用域；LAZY 由处理器自行放入。
 */
public enum BizScopeBeanType {
    EAGER,
    LAZY
}
