/*
 * Business exception, built from a message string, that signals an Excel report export was
 * cancelled.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

public class KDEpmExportCancelException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public KDEpmExportCancelException(String message) {
        super(message);
    }
}
