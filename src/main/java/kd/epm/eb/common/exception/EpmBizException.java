/*
 * Business-rule failure that carries only a message, raised through the platform's KDBizException
 * base.
 */
package kd.epm.eb.common.exception;

import kd.bos.exception.KDBizException;

/**
 * 业务校验不通过
 */
public class EpmBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EpmBizException(String message) {
        super(message);
    }
}
