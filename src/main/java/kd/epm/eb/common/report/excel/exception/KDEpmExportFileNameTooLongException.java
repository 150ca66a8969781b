/*
 * Business exception, built from a message string, that signals an export's file name went over
 * its allowed length.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

public class KDEpmExportFileNameTooLongException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public KDEpmExportFileNameTooLongException(String message) {
        super(message);
    }
}
