/*
 * Marks the start-position input as focused in the page cache. StartPositionBlurEvt checks this
 * flag and only acts on blurs that follow a focus.
 */
package kd.epm.eb.formplugin.template.dimpanel.handler;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.template.dimpanel.event.AbstractDimPanelEvt;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelReq;
import kd.epm.eb.formplugin.template.dimpanel.helper.DimPanelResp;

/**
 * 起始位置获焦
 * 无入参，返回 null
 *
 */
public class StartPositionFocusEvt extends AbstractDimPanelEvt {

    /** 页面缓存标志：起始位置输入框已聚焦 */
    public static final String CACHE_KEY_START_FOCUS = "startPositionFocused";

    public StartPositionFocusEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public DimPanelResp doExecute(DimPanelReq param) {
        // Stored as the text "true"; the blur handler only checks that the value is non-empty.
        formView.getPageCache().put(CACHE_KEY_START_FOCUS, Boolean.TRUE.toString());
        return null;
    }
}
