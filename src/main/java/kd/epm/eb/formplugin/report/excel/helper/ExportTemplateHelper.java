package kd.epm.eb.formplugin.report.excel.helper;

public class ExportTemplateHelper {
}
