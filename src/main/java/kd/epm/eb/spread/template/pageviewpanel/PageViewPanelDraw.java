/*
 * Fills the page-panel F7 fields from a spread manager's page and viewpoint selections, then locks
 * or unlocks them. The manager's current-member map must already be built. For EbSpreadManager,
 * that means buildReportManager has already run.
 */
package kd.epm.eb.spread.template.pageviewpanel;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 页面维面板：每个页面维、视点维的字段（f7_ 加小写的维度编码）填上表格的当前成员；锁定页面时字段不可改
 */
public class PageViewPanelDraw {

    private final IFormView view;
    private final ITemplateModel templateModel;
    private final IEbSpreadManager spreadManager;
    private boolean needlockpage;
    /** 成员是否须有权限：模板设计时不查 */
    private boolean needCheckPerm = true;

    public PageViewPanelDraw(IFormView view, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        this.view = view;
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
    }

    public void setNeedlockpage(boolean needlockpage) {
        this.needlockpage = needlockpage;
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    public void build() {
        if (spreadManager == null) {
            // Without a spread manager there are no current members, so the fields stay as they
            // are.
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
            // For example, a dimension numbered Entity maps to the field f7_entity.
            String key = "f7_" + entry.getKey().toLowerCase();
            Member member = modelCache.getMember(entry.getKey(), entry.getValue().getNumber());
            // A member missing from the model cache clears the field instead of leaving the
            // previous value.
            view.getModel().setValue(key, member == null ? null : member.getId());
            view.setEnable(!needlockpage, key);
        }
    }
}
