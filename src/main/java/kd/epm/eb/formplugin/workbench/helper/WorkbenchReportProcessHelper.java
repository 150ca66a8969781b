package kd.epm.eb.formplugin.workbench.helper;

public class WorkbenchReportProcessHelper {
}
