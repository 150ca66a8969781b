/*
 * dispatchCmd stores an EAGER bean under scopeNs before the handler runs. The bean must also
 * implement Serializable, or BizEvtScope cannot store it.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 可放入 {@link BizEvtScope} 的 bean。
 */
public interface IBizScopeBean {

    String scopeNs();

    BizScopeBeanType scopeType();
}
