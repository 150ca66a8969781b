/*
 * Records whether realtime preview is on in the page cache, without touching the template model or
 * returning panel data.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;

/**
 * 实时预览切换
 * 入参：realtimePreview
 * 无返回数据，执行后不缓存模型
 *
 */
public class RealtimePreviewChangeEvt extends AbstractDimPanelEvt {

    public RealtimePreviewChangeEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    /**
     * Nothing in the model changes, so no post-execute model caching is requested.
     */
    @Override
    protected boolean needCacheAfterExecute() { return false; }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        // Stored as the text "true" or "false"; readers of this key must parse it back.
        getPageCache().put("dimPanel_realtimePreview", String.valueOf(param.isRealtimePreview()));
        return null;
    }
}
