package kd.epm.eb.business.job.viewplugintask;

/**
 * 页面插件异步动作的默认后台任务：与 ViewPluginAsyncTask 相同，把动作交给页面插件的 asyncTask
 */
public class ViewPluginAsyncDefaultTask extends ViewPluginAsyncTask {
}
