package kd.epm.eb.formplugin.report.excel.command;

public class ExportHelper {
}
