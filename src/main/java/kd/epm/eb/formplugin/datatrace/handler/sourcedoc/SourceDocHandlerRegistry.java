/*
 * Maps audit-event op codes to handler instances that are created once in a static block and
 * shared by all callers. Lookup is a plain map read; any op without a registered handler, or a
 * null op, yields null.
 */
package kd.epm.eb.formplugin.datatrace.handler.sourcedoc;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 溯源单据处理器注册表.
 * <p>
 * 根据审计事件类型（op）返回对应的 {@link ISourceDocHandler}。
 * 新增审计事件类型时只需在此处注册。
 */
public class SourceDocHandlerRegistry {

    /**
     * The map is filled only in the static initializer and only read afterwards. Each handler
     * instance is reused across calls, so handlers must not keep per-call state.
     */
    private static final Map<String, ISourceDocHandler> HANDLER_MAP = new HashMap<>(4);

    static {
        HANDLER_MAP.put(OlapDataAuditEventEnum.Adjust.getIndex(), new AdjustDocHandler());
        HANDLER_MAP.put(OlapDataAuditEventEnum.BudgetControl.getIndex(), new BudgetControlDocHandler());
        HANDLER_MAP.put(OlapDataAuditEventEnum.DataGather.getIndex(), new ExtBillDocHandler());
    }

    /**
     * The private constructor keeps this class as static lookup only.
     */
    private SourceDocHandlerRegistry() {
    }

    /**
     * 根据审计事件类型获取对应的 Handler
     *
     * @param opType 审计事件类型
     * @return 对应的 Handler，未找到返回 null
     */
    public static ISourceDocHandler getHandler(String opType) {
        if (opType == null) {
            return null;
        }
        // Any op that is not registered returns null, so callers must check the result before
        // calling querySourceDocs.
        return HANDLER_MAP.get(opType);
    }
}
