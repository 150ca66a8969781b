/*
 * Base for background tasks that act on the form page that started them. execute decodes the
 * Base64 ViewPluginTaskParam stored under TASK_PARAM, finds that page's view in the current
 * session and then the plugin on it. If either is gone it fails with a business exception;
 * otherwise it hands over to doExecute, where subclasses use getView, getPlugin and getTaskParam.
 */
package kd.epm.eb.business.job.viewplugintask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 在后台任务中回到发起页面的插件执行：按参数 viewPluginTaskParam 找到页面与插件，再执行 doExecute
 */
public abstract class AbstractViewPluginTask extends AbstractTask {

    public static final String TASK_PARAM = "viewPluginTaskParam";

    /**
     * These three fields are filled only by execute, so the getters return null before it has run.
     */
    private ViewPluginTaskParam taskParam;
    private IFormView view;
    private IFormPlugin plugin;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        taskParam = (ViewPluginTaskParam) SerializationUtils.deSerializeFromBase64((String) params.get(TASK_PARAM));
        view = SessionManager.getCurrent().getView(taskParam.getPageId());
        if (view == null) {
            throw new KDBizException("page " + taskParam.getPageId() + " is closed.");
        }
        for (IFormPlugin p : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            // A plugin matches by its class name, which is what showAsyncForm records, or by its
            // plugin name; the first match wins.
            if (p.getClass().getName().equals(taskParam.getPluginName()) || taskParam.getPluginName().equals(p.getPluginName())) {
                plugin = p;
                break;
            }
        }
        if (plugin == null) {
            throw new KDBizException("plugin " + taskParam.getPluginName() + " is not on page " + taskParam.getPageId());
        }
        doExecute(requestContext, params);
    }

    /**
     * 子类在此回到插件执行；默认不做其他事
     */
    public void doExecute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    }

    public ViewPluginTaskParam getTaskParam() {
        return taskParam;
    }

    public IFormView getView() {
        return view;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
