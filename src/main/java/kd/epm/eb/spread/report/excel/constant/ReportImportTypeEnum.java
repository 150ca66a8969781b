/*
 * Two import modes: one report at a time, or a batch of reports.
 */
package kd.epm.eb.spread.report.excel.constant;

/**
 * 报表导入类型：单报表导入或列表批量导入
 */
public enum ReportImportTypeEnum {
    IMPORT_SINGLE, IMPORT_BATCH
}
