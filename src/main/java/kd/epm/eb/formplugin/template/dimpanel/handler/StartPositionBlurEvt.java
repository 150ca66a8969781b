/*
 * Handles the start-position input losing focus, and acts only when StartPositionFocusEvt set a
 * focus flag first. The flag is consumed before anything else, so repeated blurs without a new
 * focus do nothing.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelFillBackHelper;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;

/**
 * 起始位置失焦
 * 仅当 focus 标志非空时才回填并更新模型，否则 noop。
 */
public class StartPositionBlurEvt extends AbstractDimPanelEvt {

    public StartPositionBlurEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        String focused = formView.getPageCache().get(StartPositionFocusEvt.CACHE_KEY_START_FOCUS);
        // A blur with no recorded focus returns no data.
        if (focused == null || focused.isEmpty()) {
            return null;
        }
        // Cleared before the update, so a failing update still leaves no stale flag behind.
        formView.getPageCache().remove(StartPositionFocusEvt.CACHE_KEY_START_FOCUS);

        DimPanelResp resp = null;
        // An empty position after focus returns null. Otherwise the model's current start position
        // is returned even when the update is rejected, so the input shows the value actually in
        // effect.
        if (param != null && StringUtils.isNotEmpty(param.getStartPosition())) {
            DimPanelFillBackHelper.updateStartPosition(getTemplateModel(), param, formView);
            resp = new DimPanelResp();
            resp.setStartPosition(DimPanelDataBuilder.getCurrentStartPosition(getTemplateModel()));
        }
        return resp;
    }
}
