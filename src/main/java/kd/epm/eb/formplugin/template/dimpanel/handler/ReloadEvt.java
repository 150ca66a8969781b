/*
 * Rebuilds the full dimension panel data from the current template model, the page cache and the
 * plugin's model cache helper, and returns it unchanged.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;

/**
 * 数据重新加载
 */
public class ReloadEvt extends AbstractDimPanelEvt {

    public ReloadEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        return DimPanelDataBuilder.buildPanelData(getTemplateModel(), getPageCache(), getPlugin().getModelCacheHelper());
    }
}
