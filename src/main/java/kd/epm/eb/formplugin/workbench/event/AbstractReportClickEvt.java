/*
 * Base class for workbench toolbar command handlers. execute builds a CommandParam from the
 * current view, lets beforeExecute stop the command, and then calls the subclass's doExecute. The
 * type of the owning plugin decides where the scope comes from: the report page plugin or the main
 * workbench page. ClickEvtDispatcher creates subclasses by reflection through the (cmd, view,
 * plugin) constructor, so every subclass must keep that signature.
 */
package kd.epm.eb.formplugin.workbench.event;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchListViewHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * 工作台工具栏按钮的处理：从页面取命令参数，校验后执行
 */
public abstract class AbstractReportClickEvt {

    private final String cmd;
    private final IFormView formView;
    private final IFormPlugin parentPlugin;

    protected AbstractReportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        this.cmd = cmd;
        this.formView = formView;
        this.parentPlugin = parentPlugin;
    }

    /**
     * 报表页从表单参数取范围，主界面从页面缓存取，报表为列表中选中的行
     */
    public Map<String, Object> execute() {
        CommandParam param;
        // The plugin type decides which page the command came from; the view is not inspected.
        if (parentPlugin instanceof WorkbenchReportPlugin) {
            param = ReportCommandHelper.buildCommandInReport(formView);
        } else {
            param = ReportCommandHelper.buildCommandInMain(formView);
            // The report entries come from the list rows the user selected and replace whatever
            // the main-page builder set.
            param.setRptEntryDtoList(WorkbenchListViewHelper.getSelectedEntry(formView));
        }
        // A false result ends the command with a null return, so callers of execute must accept
        // null.
        if (!beforeExecute(param)) {
            return null;
        }
        return doExecute(param);
    }

    /**
     * Hook where a subclass can validate or show a tip; by default every command goes ahead.
     */
    public boolean beforeExecute(CommandParam param) {
        return true;
    }

    /**
     * execute returns this map unchanged.
     */
    public abstract Map<String, Object> doExecute(CommandParam param);

    public String getCmd() {
        return cmd;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IFormPlugin getParentPlugin() {
        return parentPlugin;
    }

    /**
     * 报表页上的报表插件；不在报表页时为 null
     */
    protected AbstractReportPlugin getReportProcessPlugin() {
        return parentPlugin instanceof WorkbenchReportPlugin ? ((WorkbenchReportPlugin) parentPlugin).getReportProcessPlugin() : null;
    }
}
