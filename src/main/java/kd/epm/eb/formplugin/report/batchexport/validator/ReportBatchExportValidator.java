/*
 * Defines the single verify contract that batch-export validators implement, mapping a request to
 * a result map.
 */
package kd.epm.eb.formplugin.report.batchexport.validator;

import java.util.Map;

import kd.epm.eb.formplugin.report.batchexport.entity.ReportBatchExportRequest;

public interface ReportBatchExportValidator {

    Map<String, Object> verify(ReportBatchExportRequest request);
}
