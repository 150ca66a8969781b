/*
 * The ref is compared by equals with the closed callback's action id and also becomes the context
 * command.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 关闭回调标识（actionId）与其处理器。
 */
public interface IBizEvtCallbackRef {

    String ref();

    Class<? extends BizEvtHandler<?, ?>> handlerType();
}
