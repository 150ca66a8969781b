/*
 * Business exception thrown by RuleCaseExecExceptionHelper.judgeTaskCancel to abort a rule case
 * whose execution log shows cancellation.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * 规则执行方案已被取消
 */
public class RuleCaseExecCancelException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public RuleCaseExecCancelException(String message) {
        super(message);
    }
}
