/*
 * Business exception that carries only a message, with no cause attached.
 */
package kd.epm.eb.spread.utils.ReportVar;

import kd.bos.exception.KDBizException;

/**
 * 模板变量取值失败
 */
public class VarException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public VarException(String message) {
        super(message);
    }
}
