/*
 * Business exception, built from a message string, that signals an export went over its maximum
 * size.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

public class KDEpmExportMaxException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public KDEpmExportMaxException(String message) {
        super(message);
    }
}
