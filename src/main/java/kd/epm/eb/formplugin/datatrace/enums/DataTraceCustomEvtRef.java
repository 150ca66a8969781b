/*
 * Declares the feature's one custom event, pairing control key "customcontrolap" with event name
 * "eb_datatrace". Both values are returned unchanged through the IBizCustomEvtRef methods.
 */
package kd.epm.eb.formplugin.datatrace.enums;

import kd.epm.eb.common.framework.bizevt.IBizCustomEvtRef;

public enum DataTraceCustomEvtRef implements IBizCustomEvtRef {

    DATA_TRACE("customcontrolap", "eb_datatrace");

    private final String controlKey;
    private final String customEvtName;

    DataTraceCustomEvtRef(String controlKey, String customEvtName) {
        this.controlKey = controlKey;
        this.customEvtName = customEvtName;
    }

    @Override
    public String controlKey() {
        return controlKey;
    }

    @Override
    public String customEvtName() {
        return customEvtName;
    }
}
