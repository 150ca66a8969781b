/*
 * Lets a long-running rule case stop when asked to, by checking the rule-execution log. Callers
 * pass their log id between steps, and judgeTaskCancel reads only the status column. It throws
 * RuleCaseExecCancelException once a cancel has been requested or has finished. A missing log row
 * counts as not cancelled, so execution goes on.
 */
package kd.epm.eb.common.report.ruleexec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;

/**
 * 规则执行中的取消检查：执行日志（eb_rulecaselog）的状态为取消中或已取消时中断执行
 */
public class RuleCaseExecExceptionHelper {

    /**
     * The class has no instance fields and all state lives in the log table, so one shared
     * instance serves every caller.
     */
    private static final RuleCaseExecExceptionHelper INSTANCE = new RuleCaseExecExceptionHelper();

    public static RuleCaseExecExceptionHelper getInstance() {
        return INSTANCE;
    }

    public void judgeTaskCancel(Long taskLogId) {
        DynamicObject execLog = QueryServiceHelper.queryOne("eb_rulecaselog", "status", new QFilter("id", "=", taskLogId).toArray());
        // An unknown id yields no row, so there is nothing to cancel and the check passes
        // silently.
        if (execLog == null) {
            return;
        }
        String status = execLog.getString("status");
        // Both the cancelling and the cancelled states abort; a null status fails both equals
        // calls, so execution continues.
        if (ReportRuleExecStatusEnum.EXEC_CANCEL.getCode().equals(status) || ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode().equals(status)) {
            throw new RuleCaseExecCancelException(ResManager.loadKDString("规则执行已取消。", "RuleCaseExecExceptionHelper_0", "epm-eb-common"));
        }
    }
}
