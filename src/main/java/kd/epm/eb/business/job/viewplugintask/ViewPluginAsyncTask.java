/*
 * Background task behind showAsyncForm: passes the task parameters, minus TASK_PARAM, together
 * with the action id to the plugin's asyncTask.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * showAsyncForm 发起的后台任务：把动作交给页面插件的 asyncTask
 */
public class ViewPluginAsyncTask extends AbstractViewPluginTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The incoming map is copied so it stays unchanged, and the encoded task parameter is
        // removed from the copy. The plugin found must implement IViewPluginAsyncTask, or the cast
        // fails.
        Map<String, Object> paramMap = new HashMap<>(params);
        paramMap.remove(TASK_PARAM);
        ((IViewPluginAsyncTask) getPlugin()).asyncTask(getTaskParam().getActionId(), paramMap);
    }
}
