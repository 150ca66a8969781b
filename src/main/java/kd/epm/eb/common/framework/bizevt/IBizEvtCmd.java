/*
 * The cmd is compared with the cmd field of a custom event's JSON argument. The handler type is
 * instantiated through its no-argument constructor for every dispatch.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 前端命令与其处理器。
 */
public interface IBizEvtCmd {

    String cmd();

    Class<? extends BizEvtHandler<?, ?>> handlerType();
}
