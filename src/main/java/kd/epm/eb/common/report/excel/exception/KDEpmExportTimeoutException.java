/*
 * Business exception, built from a message string, that signals an Excel export ran past its time
 * limit.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

public class KDEpmExportTimeoutException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public KDEpmExportTimeoutException(String message) {
        super(message);
    }
}
