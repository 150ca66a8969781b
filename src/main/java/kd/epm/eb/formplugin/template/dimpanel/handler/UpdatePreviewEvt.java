/*
 * Applies the start position and rebuilds the preview. The order is: update the start position,
 * skip the rest once for a new template, fill the panel back into the model, then cache the model
 * and rebuild the panel data. A failure at any step stops there, so caching and the partChange
 * cleanup only happen after a successful fill-back.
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
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 更新预览
 * 入参：startPosition
 * 返回：重建后的面板数据
 */
public class UpdatePreviewEvt extends AbstractDimPanelEvt {

    public UpdatePreviewEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        if (param != null) {
            // The design-preview flag is set only when a request is present; the start-position
            // update below still runs with a null param.
            getPageCache().put("isDesignPreview", "true");
        }

        ITemplateModel templateModel = getTemplateModel();

        boolean posOk = DimPanelFillBackHelper.updateStartPosition(templateModel, param, formView);
        // A rejected start position returns only the model's current position, and no fill-back is
        // done.
        if (!posOk) {
            DimPanelResp resp = new DimPanelResp();
            resp.setStartPosition(DimPanelDataBuilder.getCurrentStartPosition(templateModel));
            return resp;
        }

        // 新模板：清除标志并跳过 fillBack
        String isNewTemplate = getPageCache().get("isNewTemplate");
        // Only a text that parses as true skips the fill-back. The flag is removed here, so the
        // next preview goes through the full fill-back.
        if (StringUtils.isNotEmpty(isNewTemplate) && Boolean.parseBoolean(isNewTemplate)) {
            getPageCache().remove("isNewTemplate");
            return null;
        }

        // The third argument is passed as true for this preview path; a failed fill-back returns
        // null without caching the model.
        boolean ok = DimPanelFillBackHelper.fillBack(templateModel, getPageCache(), true, formView);
        if (!ok) {
            return null;
        }

        getPlugin().cacheTemplateModel();
        getPlugin().getUserDefinedRowColSize();
        // Clears the flag set by RemovePropEvt, since the changed layout has now been written into
        // the model.
        getPageCache().remove("partChange");

        return DimPanelDataBuilder.buildPanelData(templateModel, getPageCache(), getPlugin().getModelCacheHelper());
    }
}
