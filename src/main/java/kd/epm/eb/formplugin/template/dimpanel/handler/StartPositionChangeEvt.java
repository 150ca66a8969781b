/*
 * Applies a start position typed into the panel to the template model and always echoes back the
 * model's current start position. An empty input shows a tip and keeps the old position. A
 * rejected update also returns the old value, so the input box is reset to what the model holds.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelDataBuilder;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelFillBackHelper;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;

/**
 * 起始位置变更
 * 入参：startPosition
 * 返回：startPosition 回填
 */
public class StartPositionChangeEvt extends AbstractDimPanelEvt {

    public StartPositionChangeEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        // An empty or missing position shows a notice and leaves the model unchanged; the method
        // still falls through to return the current position.
        if (param == null || StringUtils.isEmpty(param.getStartPosition())) {
            if (formView != null) {
                formView.showTipNotification(ResManager.loadKDString(
                        "起始位置不能为空，请输入正确的单元格坐标（如 A1）。",
                        "DimPanelFillBackHelper_StartPosEmpty", "epm-eb-formplugin"));
            }
        } else {
            boolean ok = DimPanelFillBackHelper.updateStartPosition(getTemplateModel(), param, formView);
            // On failure the current (unchanged) position is returned. This is the same response
            // as the success path below.
            if (!ok) {
                DimPanelResp resp = new DimPanelResp();
                resp.setStartPosition(DimPanelDataBuilder.getCurrentStartPosition(getTemplateModel()));
                return resp;
            }
        }

        DimPanelResp resp = new DimPanelResp();
        resp.setStartPosition(DimPanelDataBuilder.getCurrentStartPosition(getTemplateModel()));
        return resp;
    }
}
