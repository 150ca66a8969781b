/*
 * Binds the callback reference "eb_datatrace_edit_dim" to ResetDataHandler and returns both
 * through the IBizEvtCallbackRef methods. The same handler class is also bound to the resetData
 * command and to the btn_reset item, so a change to it affects all three.
 */
package kd.epm.eb.formplugin.datatrace.enums;

import kd.epm.eb.common.framework.bizevt.BizEvtHandler;
import kd.epm.eb.common.framework.bizevt.IBizEvtCallbackRef;
import kd.epm.eb.formplugin.datatrace.handler.ResetDataHandler;

public enum DataTraceCallbackRef implements IBizEvtCallbackRef {
    EDIT_DIM_CLOSED("eb_datatrace_edit_dim", ResetDataHandler.class);


    private final String ref;
    private final Class<? extends BizEvtHandler<?, ?>> handlerType;

    DataTraceCallbackRef(String ref, Class<? extends BizEvtHandler<?, ?>> handlerType) {
        this.ref = ref;
        this.handlerType = handlerType;
    }

    @Override
    public String ref() {
        return ref;
    }

    @Override
    public Class<? extends BizEvtHandler<?, ?>> handlerType() {
        return handlerType;
    }
}
