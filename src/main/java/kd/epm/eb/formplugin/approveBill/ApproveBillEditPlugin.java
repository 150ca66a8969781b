/*
 * Finds the report list page embedded in an approval bill through the page id kept in the page
 * cache.
 */
package kd.epm.eb.formplugin.approveBill;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 审批单编辑：单据内嵌的模板报表列表页面，页面id在页面缓存 tplReportPageId 中
 */
public class ApproveBillEditPlugin extends AbstractFormPlugin {

    /**
     * The embedded report list page, or null while none is shown.
     */
    public IFormView getTplReportView() {
        String pageId = this.getPageCache().get("tplReportPageId");
        // When no id is cached, null is returned without asking the view.
        return pageId == null ? null : this.getView().getView(pageId);
    }
}
