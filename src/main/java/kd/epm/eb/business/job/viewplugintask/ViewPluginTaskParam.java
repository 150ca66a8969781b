/*
 * Immutable, serializable carrier that showAsyncForm encodes to Base64 and AbstractViewPluginTask
 * decodes to find the page and plugin again. The shorter constructors default callBack to true and
 * actionId to null.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.io.Serializable;

/**
 * 后台任务回到页面插件的参数：页面 id、插件类名、完成后是否回调页面、动作标识
 */
public class ViewPluginTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String pageId;
    private final String pluginName;
    /**
     * Set by the constructors and reported by isCallBack; showAsyncForm always passes true.
     */
    private final boolean callBack;
    private final String actionId;

    public ViewPluginTaskParam(String pageId, String pluginName) {
        this(pageId, pluginName, true);
    }

    public ViewPluginTaskParam(String pageId, String pluginName, boolean callBack) {
        this(pageId, pluginName, callBack, null);
    }

    public ViewPluginTaskParam(String pageId, String pluginName, boolean callBack, String actionId) {
        this.pageId = pageId;
        this.pluginName = pluginName;
        this.callBack = callBack;
        this.actionId = actionId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPluginName() {
        return pluginName;
    }

    public boolean isCallBack() {
        return callBack;
    }

    public String getActionId() {
        return actionId;
    }
}
