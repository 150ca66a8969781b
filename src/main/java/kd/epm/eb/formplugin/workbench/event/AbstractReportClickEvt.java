package kd.epm.eb.formplugin.workbench.event;

public class AbstractReportClickEvt {
}
