/*
 * Declares a public service class that has no fields or methods.
 */
package kd.epm.eb.formplugin.report.batchexport.service;

public class ReportExportMergeService {
}
