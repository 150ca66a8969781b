/*
 * Runs after a child page closes or saves. It refreshes every parent-page plugin that implements
 * IRefreshList, then sends the parent's pending changes to the front end with the child's
 * response.
 */
package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.spread.template.list.IRefreshList;

/**
 * 子页面关闭或保存后回到父页面的处理
 */
public class CloseCallBackUtil {

    /**
     * 刷新父页面上可刷新的列表，并把父页面的变化随本页面送到前端
     */
    public static void reSetParentView(IFormView view, String parentPageId) {
        // If there is no parent id, or the parent view can no longer be found, nothing is
        // refreshed and nothing is sent.
        if (parentPageId == null) {
            return;
        }
        IFormView parentView = view.getView(parentPageId);
        if (parentView == null) {
            return;
        }
        FormViewPluginProxy proxy = parentView.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            // Plugins are refreshed in the order the proxy lists them. Plugins that are not
            // IRefreshList are skipped.
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if (plugin instanceof IRefreshList) {
                    ((IRefreshList) plugin).refresh();
                }
            }
        }
        view.sendFormAction(parentView);
    }
}
