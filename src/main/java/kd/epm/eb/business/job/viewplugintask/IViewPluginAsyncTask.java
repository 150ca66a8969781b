/*
 * Lets a form plugin run an action in the background. showAsyncForm packs the page id, the
 * plugin's class name and the action id into a ViewPluginTaskParam and opens a progress form whose
 * task is ViewPluginAsyncTask. That task calls asyncTask on this same plugin. When the progress
 * form closes, the plugin receives DEFAULT_ASYNC_CLOSE_CALLBACK, which
 * ViewPluginTaskHelper.defaultAsyncCallBack recognises.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * 页面插件的异步动作：showAsyncForm 打开进度窗口，在后台任务中回调插件的 asyncTask，
 * 结束后以 DEFAULT_ASYNC_CLOSE_CALLBACK 回到插件。
 */
public interface IViewPluginAsyncTask {

    String DEFAULT_ASYNC_CLOSE_CALLBACK = "DEFAULT_ASYNC_CLOSE_CALLBACK";

    void asyncTask(String actionId, Map<String, Object> paramMap);

    default void showAsyncForm(AbstractFormPlugin plugin, String actionId) {
        showAsyncForm(plugin, actionId, null, null);
    }

    default void showAsyncForm(AbstractFormPlugin plugin, String actionId, String title, Map<String, String> customParams) {
        showAsyncForm(plugin, actionId, title, customParams, false);
    }

    default void showAsyncForm(AbstractFormPlugin plugin, String actionId, String title, Map<String, String> customParams, boolean canBackground) {
        // The user can neither stop the job nor close the progress form. Without a title a default
        // wait message is shown, and background running stays off unless the five-argument
        // overload asks for it.
        RealTimeJobBuilder builder = new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(false)
                .setCanBackground(canBackground)
                .setJobTitle(title == null ? ResManager.loadKDString("正在处理，请稍候。", "IViewPluginAsyncTask_0", "epm-eb-business") : title)
                .setTaskClassName(ViewPluginAsyncTask.class.getName())
                .addCustomParams(AbstractViewPluginTask.TASK_PARAM, SerializationUtils.serializeToBase64(
                        new ViewPluginTaskParam(plugin.getView().getPageId(), plugin.getClass().getName(), true, actionId)));
        if (customParams != null) {
            customParams.forEach(builder::addCustomParams);
        }
        builder.showForm(plugin.getView(), new CloseCallBack(plugin, DEFAULT_ASYNC_CLOSE_CALLBACK));
    }
}
