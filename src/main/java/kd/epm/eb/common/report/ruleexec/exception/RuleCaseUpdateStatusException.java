/*
 * Business exception carrying a message, used to refuse running a rule case whose current status
 * does not allow execution.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * 规则执行方案的状态不允许执行
 */
public class RuleCaseUpdateStatusException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public RuleCaseUpdateStatusException(String message) {
        super(message);
    }
}
