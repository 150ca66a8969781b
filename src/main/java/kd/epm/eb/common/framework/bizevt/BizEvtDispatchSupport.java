/*
 * Routes form events to handler classes through four registries: custom control events, commands,
 * closed callbacks and toolbar clicks. Every path ends in run, which builds the client through the
 * invoker factory, enforces RequiresFormView, wraps the data and a page-cache scope in a
 * BizEvtContext, and invokes a new handler instance. Each lookup is a linear scan in registration
 * order, and the first match wins. A null result means that nothing matched, so the plugin can
 * fall back to its own handling.
 */
package kd.epm.eb.common.framework.bizevt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.framework.bizevt.util.EventAdapter;

/**
 * 调度的实现：按注册的自定义事件、命令、回调和按钮找到处理器，建上下文并执行。
 * 自定义事件的参数为 JSON：{"cmd": 命令, "data": 请求体}。
 * 处理器抛出的业务异常转为 bizFail 响应。
 */
public final class BizEvtDispatchSupport {
    private static final Log log = LogFactory.getLog(BizEvtDispatchSupport.class);

    /**
     * Called on every run with the view and a control key; it must be set on the builder before
     * any dispatch, because run applies it unconditionally.
     */
    private final BiFunction<IFormView, String, ? extends BizEvtClient> invokerFactory;
    private final List<IBizCustomEvtRef> customEvtRefs;
    private final List<IBizEvtCmd> cmds;
    private final List<IBizEvtCallbackRef> callbackRefs;
    private final List<IBizItemClickRef> itemClickRefs;

    /**
     * Takes the builder's lists by reference, so a builder call made after build still changes
     * what this instance dispatches.
     */
    private BizEvtDispatchSupport(Builder builder) {
        this.invokerFactory = builder.invokerFactory;
        this.customEvtRefs = builder.customEvtRefs;
        this.cmds = builder.cmds;
        this.callbackRefs = builder.callbackRefs;
        this.itemClickRefs = builder.itemClickRefs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public BizEvtResp<?> dispatchCustomEvent(CustomEventArgs args, IFormView view, Object plugin) {
        for (IBizCustomEvtRef ref : customEvtRefs) {
            // Both the control key and the event name must match exactly.
            if (ref.controlKey().equals(args.getKey()) && ref.customEvtName().equals(args.getEventName())) {
                JSONObject param = JSON.parseObject(args.getEventArgs());
                // When parsing yields null, cmd is null and no command can equal it, so the event
                // falls through to the unknown-cmd response.
                String cmd = param != null ? param.getString("cmd") : null;
                Object data = param != null ? param.get("data") : null;
                for (IBizEvtCmd evtCmd : cmds) {
                    if (evtCmd.cmd().equals(cmd)) {
                        return run(evtCmd.handlerType(), cmd, data, view, ref.controlKey(), plugin);
                    }
                }
                log.warn("bizevt: unknown cmd " + cmd);
                // A matched control with an unrecognised command still returns a response rather
                // than null, so the caller treats the event as handled.
                return BizEvtResp.bizFail(cmd, "unknown cmd: " + cmd);
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public BizEvtResp<?> dispatchItemClick(ItemClickEvent evt, IFormView view, Object plugin) {
        for (IBizItemClickRef ref : itemClickRefs) {
            // A null controlKey matches clicks from any source. Otherwise the source must be a
            // Control whose key equals the ref's key.
            boolean controlMatched = ref.controlKey() == null
                    || (evt.getSource() instanceof kd.bos.form.control.Control
                    && ref.controlKey().equals(((kd.bos.form.control.Control) evt.getSource()).getKey()));
            if (controlMatched && ref.itemKey().equals(evt.getItemKey())) {
                Object data = null;
                // A new adapter is created for every click; with no adapter the handler gets null
                // raw data and therefore a null request.
                if (ref.adapterType() != null) {
                    EventAdapter adapter = newInstance(ref.adapterType());
                    data = adapter.adapt(evt);
                }
                // The item key becomes the context command, and the control key defaults to the
                // first custom-event control.
                return run(ref.handlerType(), ref.itemKey(), data, view, defaultControlKey(), plugin);
            }
        }
        return null;
    }

    public BizEvtResp<?> dispatchCallback(ClosedCallBackEvent evt, IFormView view, Object plugin) {
        for (IBizEvtCallbackRef ref : callbackRefs) {
            if (ref.ref().equals(evt.getActionId())) {
                // The callback's return data becomes the raw data, and the ref string serves as
                // the command.
                return run(ref.handlerType(), ref.ref(), evt.getReturnData(), view, defaultControlKey(), plugin);
            }
        }
        return null;
    }

    public BizEvtResp<?> dispatchCmd(IBizEvtCmd cmd, IFormView view, IBizScopeBean bean, String controlKey, Object plugin) {
        // An EAGER bean is written to the page-cache scope under its namespace before the handler
        // runs, so the handler can read it back. LAZY and null beans are left untouched.
        if (bean != null && bean.scopeType() == BizScopeBeanType.EAGER) {
            new BizEvtScope(view.getPageCache()).putBean(bean.scopeNs(), bean);
        }
        return run(cmd.handlerType(), cmd.cmd(), null, view, controlKey, plugin);
    }

    private BizEvtResp<?> run(Class<? extends BizEvtHandler<?, ?>> handlerType, String cmd, Object data,
                              IFormView view, String controlKey, Object plugin) {
        // The client is built first so its type can be checked: a handler marked RequiresFormView
        // gets a bizFail response, instead of running, when the factory does not return a
        // BizFormViewInvoker.
        BizEvtClient client = invokerFactory.apply(view, controlKey);
        if (handlerType.isAnnotationPresent(RequiresFormView.class) && !(client instanceof BizFormViewInvoker)) {
            return BizEvtResp.bizFail(cmd, "form view required: " + cmd);
        }
        BizEvtContext ctx = new BizEvtContext(cmd, data, client, plugin, new BizEvtScope(view.getPageCache()));
        try {
            // A new handler is created for every event, so handlers keep no state between events
            // except through the scope. Only KDBizException becomes bizFail; other exceptions
            // propagate to the caller.
            return newInstance(handlerType).handle(ctx);
        } catch (KDBizException e) {
            log.warn("bizevt: " + cmd + " failed: " + e.getMessage());
            return BizEvtResp.bizFail(cmd, e.getMessage());
        }
    }

    private String defaultControlKey() {
        // Null when no custom event is registered.
        return customEvtRefs.isEmpty() ? null : customEvtRefs.get(0).controlKey();
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            // Needs a no-argument constructor the caller can access. Reflection failures are
            // rethrown unchecked, with the class name in the message.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    public static final class Builder {
        private BiFunction<IFormView, String, ? extends BizEvtClient> invokerFactory;
        private final List<IBizCustomEvtRef> customEvtRefs = new ArrayList<>();
        private final List<IBizEvtCmd> cmds = new ArrayList<>();
        private final List<IBizEvtCallbackRef> callbackRefs = new ArrayList<>();
        private final List<IBizItemClickRef> itemClickRefs = new ArrayList<>();

        public Builder invokerFactory(BiFunction<IFormView, String, ? extends BizEvtClient> invokerFactory) {
            this.invokerFactory = invokerFactory;
            return this;
        }

        /**
         * Appends in call order, and that order decides which of several matching refs wins.
         */
        public Builder customEvtRefs(IBizCustomEvtRef... refs) {
            customEvtRefs.addAll(Arrays.asList(refs));
            return this;
        }

        public Builder cmds(IBizEvtCmd... evtCmds) {
            cmds.addAll(Arrays.asList(evtCmds));
            return this;
        }

        public Builder callbackRefs(IBizEvtCallbackRef... refs) {
            callbackRefs.addAll(Arrays.asList(refs));
            return this;
        }

        public Builder itemClickRefs(IBizItemClickRef... refs) {
            itemClickRefs.addAll(Arrays.asList(refs));
            return this;
        }

        public BizEvtDispatchSupport build() {
            return new BizEvtDispatchSupport(this);
        }
    }
}
