/*
 * Converts a UI event into a request. The dispatch support passes the ItemClickEvent to adapt, and
 * the result becomes raw data, which the handler base class converts again into its Req type.
 */
package kd.epm.eb.common.framework.bizevt.util;

/**
 * 把界面事件转换为处理器的请求对象。
 *
 * @param <E> 事件类型
 * @param <R> 请求类型
 */
public interface EventAdapter<E, R> {

    R adapt(E event);
}
