/*
 * Business exception carrying a message, used to skip a rule whose execution range holds no
 * computable members.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * 规则的执行范围无可计算成员，跳过该规则
 */
public class RuleRangeNoLeafException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public RuleRangeNoLeafException(String message) {
        super(message);
    }
}
