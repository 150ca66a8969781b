/*
 * Implements the batch-export validator contract with a verify method that returns null for any
 * request.
 */
package kd.epm.eb.formplugin.report.batchexport.validator;

import java.util.Map;

import kd.epm.eb.formplugin.report.batchexport.entity.ReportBatchExportRequest;

public class MemberValidator implements ReportBatchExportValidator {

    @Override
    public Map<String, Object> verify(ReportBatchExportRequest request) {
        return null;
    }

}
