package kd.epm.eb.formplugin.reportscheme;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;

/**
 * 报表列表-报表准备情况（bgm_rptpreparation）：报表行在 billlist_entity 中，process 为报表
 */
public class ReportPreparationListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 批量-版本数据对比导出
        if ("btn_exportvc".equals(evt.getItemKey())) {
            new VersionConstrastExportHelper(VersionConstrastExportHelper.EXCEL, true, false, null).exportBatch(this, this.getModel());
        }
    }
}
