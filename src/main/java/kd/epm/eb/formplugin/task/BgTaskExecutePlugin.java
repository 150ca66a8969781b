/*
 * Form plugin for executing a budgeting task. It lets other code reach the report plugin loaded on
 * the same view.
 */
package kd.epm.eb.formplugin.task;

import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 编制任务执行：报表行在 entryentity 中，reportprocess 为报表
 */
public class BgTaskExecutePlugin extends AbstractFormPlugin {

    /**
     * 同一页面上的报表插件
     */
    public AbstractReportPlugin getReportProcessPlugin() {
        // Walks the plugins registered on the view in order and returns the first
        // AbstractReportPlugin; it returns null when there is none.
        for (IFormPlugin plugin : getView().getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof AbstractReportPlugin) {
                return (AbstractReportPlugin) plugin;
            }
        }
        return null;
    }
}
