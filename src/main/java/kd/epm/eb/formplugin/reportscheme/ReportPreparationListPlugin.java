/*
 * Fills the report preparation list with the model's reports and handles the toolbar's batch
 * version comparison export. Rows are built once when the page data is created. The button handler
 * then exports over the page model, and other code can reach the report plugin on the same view.
 */
package kd.epm.eb.formplugin.reportscheme;

import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;

/**
 * 报表列表-报表准备情况（bgm_rptpreparation）：体系的报表一行一张在 billlist_entity 中，process 为报表
 */
public class ReportPreparationListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick never receives toolbar clicks.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * The list shows the reports of the model given to the page, one row a report.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only ids are read, ordered by id, so rows appear in id order; a model without reports
        // leaves the entry empty.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id",
                new QFilter[]{new QFilter("model", "=", this.getModelId())}, "id");
        for (DynamicObject process : processes) {
            int row = this.getModel().createNewEntryRow("billlist_entity");
            // The new row's index is used so each report id lands in its own row.
            this.getModel().setValue("process", process.getLong("id"), row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 批量-版本数据对比导出
        if ("btn_exportvc".equals(evt.getItemKey())) {
            // Exports to Excel in a batch over the rows of the current page model.
            new VersionConstrastExportHelper(VersionConstrastExportHelper.EXCEL, true, false, null).exportBatch(this, this.getModel());
        }
    }

    /**
     * 同一页面上的报表插件
     */
    public AbstractReportPlugin getReportProcessPlugin() {
        // Returns the first report plugin the view holds, or null when there is none.
        for (IFormPlugin plugin : getView().getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof AbstractReportPlugin) {
                return (AbstractReportPlugin) plugin;
            }
        }
        return null;
    }
}
