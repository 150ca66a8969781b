package kd.epm.eb.mservice;

import kd.epm.eb.formplugin.report.excel.distask.ReportExportService;

/**
 * 报表导出微服务：以服务名 ReportExportService 发布，导出记录分布式执行时由服务分发调用
 */
public class ReportExportServiceImpl extends ReportExportService {
}
