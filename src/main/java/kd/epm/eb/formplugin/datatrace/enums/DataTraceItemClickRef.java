/*
 * Binds the item key "btn_reset" to ResetDataHandler through IBizItemClickRef, naming no control
 * key and no adapter type.
 */
package kd.epm.eb.formplugin.datatrace.enums;

import kd.epm.eb.common.framework.bizevt.BizEvtHandler;
import kd.epm.eb.common.framework.bizevt.IBizItemClickRef;
import kd.epm.eb.common.framework.bizevt.util.EventAdapter;
import kd.epm.eb.formplugin.datatrace.handler.ResetDataHandler;

public enum DataTraceItemClickRef implements IBizItemClickRef {
    BTN_RESET("btn_reset", ResetDataHandler.class);

    private final String itemKey;
    private final Class<? extends BizEvtHandler<?, ?>> handlerType;

    DataTraceItemClickRef(String itemKey, Class<? extends BizEvtHandler<?, ?>> handlerType) {
        this.itemKey = itemKey;
        this.handlerType = handlerType;
    }

    /**
     * Returns null for every constant, so the binding is given by the item key alone.
     */
    @Override
    public String controlKey() {
        return null;
    }

    @Override
    public String itemKey() {
        return itemKey;
    }

    @Override
    public Class<? extends BizEvtHandler<?, ?>> handlerType() {
        return handlerType;
    }

    /**
     * Returns null for every constant, so no EventAdapter type is named for this item.
     */
    @Override
    public Class<? extends EventAdapter<?, ?>> adapterType() {
        return null;
    }
}
