/*
 * Mixin for form plugins: a plugin supplies one BizEvtDispatchSupport through support(), and each
 * default method forwards its event to the matching dispatch path. The dispatch overloads are
 * chosen by event type at compile time.
 */
package kd.epm.eb.common.framework.bizevt;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * 业务事件调度器：把表单插件收到的事件交给注册的处理器，返回 null 表示没有匹配的注册项。
 */
public interface BizEvtDispatcher {

    /**
     * Called on every dispatch, so an implementation should return the same built instance each
     * time rather than build a new one per call.
     */
    BizEvtDispatchSupport support();

    default BizEvtResp<?> dispatch(CustomEventArgs args, IFormView view, Object plugin) {
        return support().dispatchCustomEvent(args, view, plugin);
    }

    default BizEvtResp<?> dispatchItemClick(ItemClickEvent evt, IFormView view, Object plugin) {
        return support().dispatchItemClick(evt, view, plugin);
    }

    default BizEvtResp<?> dispatch(ClosedCallBackEvent evt, IFormView view, Object plugin) {
        return support().dispatchCallback(evt, view, plugin);
    }

    default BizEvtResp<?> dispatch(IBizEvtCmd cmd, IFormView view, IBizScopeBean bean, String controlKey, Object plugin) {
        return support().dispatchCmd(cmd, view, bean, controlKey, plugin);
    }
}
