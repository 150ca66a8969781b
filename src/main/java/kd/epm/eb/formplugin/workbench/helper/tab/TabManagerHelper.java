package kd.epm.eb.formplugin.workbench.helper.tab;

public class TabManagerHelper {
}
