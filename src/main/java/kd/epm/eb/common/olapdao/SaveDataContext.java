/*
 * Immutable wrapper around a save's audit event; OlapContext keeps one per thread.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 写多维库的上下文：这次写入来自哪种业务操作
 */
public class SaveDataContext {
    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}
