/*
 * Re-creates runtime controls on each request: bindCtrlMapping reads the saved keys and asks the
 * view for each control in turn.
 */
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;

/**
 * 运行时加控件的页面：加过的控件键（分号连接）记在页面缓存 contentFields 中，
 * 每次请求时先按这些键取一次控件，由插件的 onGetControl 建出并挂上监听
 */
public interface DynamicPage {

    String CONTENT_FIELDS = "contentFields";

    /** 视图对应的动态页面；没有视图时为 null */
    default DynamicPage getPage(IFormView view) {
        return view == null ? null : this;
    }

    default void bindCtrlMapping(IFormView view) {
        // The view must not be null here. Missing or empty keys do nothing, and split drops
        // trailing empty pieces.
        String keys = view.getPageCache().get(CONTENT_FIELDS);
        if (keys != null && !keys.isEmpty()) {
            for (String key : keys.split(";")) {
                view.getControl(key);
            }
        }
    }
}
