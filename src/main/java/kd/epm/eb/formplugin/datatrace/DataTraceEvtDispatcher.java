/*
 * Single shared dispatcher through which DataTracePlugin routes init, custom events, toolbar
 * clicks and popup callbacks. Its support object is built once with the enum constant, registering
 * every constant of the four reference enums and creating invokers through BizFormViewInvokerImpl.
 */
package kd.epm.eb.formplugin.datatrace;

import kd.epm.eb.common.framework.bizevt.BizEvtDispatchSupport;
import kd.epm.eb.common.framework.bizevt.BizEvtDispatcher;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceCallbackRef;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceCustomEvtRef;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceEvtCmd;
import kd.epm.eb.formplugin.datatrace.enums.DataTraceItemClickRef;
import kd.epm.eb.formplugin.framework.bizevt.BizFormViewInvokerImpl;

/**
 * 数据追踪-业务事件 - 调度器
 */
public enum DataTraceEvtDispatcher implements BizEvtDispatcher {

    INSTANCE;

    /**
     * Each values() call is read at build time, so a constant added to any reference enum is
     * picked up here.
     */
    private final BizEvtDispatchSupport support = BizEvtDispatchSupport.builder()
            .invokerFactory(BizFormViewInvokerImpl::new)
            .customEvtRefs(DataTraceCustomEvtRef.values())
            .cmds(DataTraceEvtCmd.values())
            .callbackRefs(DataTraceCallbackRef.values())
            .itemClickRefs(DataTraceItemClickRef.values())
            .build();

    @Override
    public BizEvtDispatchSupport support() {
        return support;
    }
}
