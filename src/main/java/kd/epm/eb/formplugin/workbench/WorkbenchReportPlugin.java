/*
 * Sends toolbar clicks on the workbench report page to the classes that the report-page
 * ItemEvtEnum names. Those handlers can reach the report plugin on the same view through
 * getReportProcessPlugin.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.workbench.event.ClickEvtDispatcher;
import kd.epm.eb.formplugin.workbench.event.report.ItemEvtEnum;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

/**
 * 工作台报表页：工具栏按钮交给报表页的按钮处理，报表本身由同一页面上的报表插件处理
 */
public class WorkbenchReportPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        ItemEvtEnum item = ItemEvtEnum.getEnumByCmd(evt.getItemKey());
        if (item != null) {
            // Unknown keys fall through without action.
            ClickEvtDispatcher.dispatch(item.getCmd(), item.getClazz(), getView(), this);
        }
    }

    /**
     * 同一页面上的报表插件
     */
    public AbstractReportPlugin getReportProcessPlugin() {
        // Returns the first AbstractReportPlugin among the view's plugins, or null when none is
        // registered.
        for (IFormPlugin plugin : getView().getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof AbstractReportPlugin) {
                return (AbstractReportPlugin) plugin;
            }
        }
        return null;
    }
}
