/*
 * Logs each cube write command through OperationLogUtil. A single shared instance with no fields
 * serves all callers.
 */
package kd.epm.eb.common.elasticsearch;

import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapTraceServiceHelper;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * 多维数据审计：写入多维库的命令记入操作日志，操作类型为当前线程保存上下文的审计事件，说明为所属业务单据与范围
 */
public class OlapDataAuditService {

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, CommandInfo command) {
        SaveDataContext context = OlapContext.getSaveDataContext();
        // With no save context, or no event on it, the operation type falls back to olap and the
        // name to null.
        OlapDataAuditEventEnum event = context == null ? null : context.getEvent();
        // The command is passed as text after the description template, which has one %1$s
        // placeholder; String.valueOf turns a null command into the text null.
        OperationLogUtil.log(modelNumber, cubeNumber, OlapTraceServiceHelper.getTraceOpInfo(),
                event == null ? "olap" : event.getIndex(), event == null ? null : event.getName(),
                new MultiLangEnumBridge("范围：%1$s", "OlapDataAuditService_0", "epm-eb-common"), String.valueOf(command));
    }
}
