/*
 * Gives the report query page access to the report plugin registered on the same view.
 */
package kd.epm.eb.formplugin.report.query;

import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 报表问卷查询：报表行在报表控件 reportlistap 中，repid 为报表
 */
public class ReportQueryListPagePlugin extends AbstractFormPlugin {

    /**
     * 同一页面上的报表插件
     */
    public AbstractReportPlugin getReportProcessPlugin() {
        // Returns the first plugin of that type in the order the view holds them, or null when
        // there is none.
        for (IFormPlugin plugin : getView().getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof AbstractReportPlugin) {
                return (AbstractReportPlugin) plugin;
            }
        }
        return null;
    }
}
