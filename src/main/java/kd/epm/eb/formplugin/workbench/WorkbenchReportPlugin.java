package kd.epm.eb.formplugin.workbench;

public class WorkbenchReportPlugin {
}
