/*
 * Immutable per-event bundle. The dispatch support builds a new one for each run with a new
 * BizEvtScope over the view's page cache, so any state carried between events lives only in that
 * cache. The plugin is kept as Object and must be cast by any handler that needs it.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 一次业务事件的上下文：命令、原始数据、回写前端的客户端、发起事件的插件和页面级作用域。
 */
public class BizEvtContext {
    private final String cmd;
    private final Object rawData;
    private final BizEvtClient client;
    private final Object plugin;
    private final BizEvtScope scope;

    public BizEvtContext(String cmd, Object rawData, BizEvtClient client, Object plugin, BizEvtScope scope) {
        this.cmd = cmd;
        this.rawData = rawData;
        this.client = client;
        this.plugin = plugin;
        this.scope = scope;
    }

    public String cmd() {
        return cmd;
    }

    public Object rawData() {
        return rawData;
    }

    public BizEvtClient client() {
        return client;
    }

    public Object plugin() {
        return plugin;
    }

    public BizEvtScope scope() {
        return scope;
    }
}
