/*
 * Background task that runs the export of the control rule list plugin. The plugin returned by
 * getPlugin must be a RuleControlListPlugin, otherwise the cast fails.
 */
package kd.epm.eb.formplugin.control.action.asynctask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.formplugin.control.RuleControlListPlugin;

/**
 * 控制方式导出的后台任务：回到控制方式列表插件导出。
 */
public class RuleControlExportTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) {
        ((RuleControlListPlugin) getPlugin()).doExport();
    }
}
