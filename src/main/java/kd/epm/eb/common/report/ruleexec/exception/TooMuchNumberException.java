/*
 * Business exception carrying a message, for a rule with a literal number on its right side whose
 * range is too large.
 */
package kd.epm.eb.common.report.ruleexec.exception;

import kd.bos.exception.KDBizException;

/**
 * 右式含实数的规则执行范围过大
 */
public class TooMuchNumberException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public TooMuchNumberException(String message) {
        super(message);
    }
}
