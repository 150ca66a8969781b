// Stand-in for the maker's real-time job builder: builds the job and its progress window, and dispatches it
// through the host's job form, which runs the task now and hands its state to the close callback.
package kd.epm.epbs.common.util.job;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class RealTimeJobBuilder {

    private final JobInfo jobInfo = new JobInfo();
    private boolean canBackground;
    private boolean showClose;

    public RealTimeJobBuilder() {
        jobInfo.setId(UUID.randomUUID().toString());
    }

    public RealTimeJobBuilder setCanStop(boolean canStop) {
        jobInfo.setCanStop(canStop);
        return this;
    }

    public RealTimeJobBuilder setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
        return this;
    }

    public RealTimeJobBuilder setShowClose(boolean showClose) {
        this.showClose = showClose;
        return this;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public RealTimeJobBuilder setJobTitle(String title) {
        jobInfo.setName(title);
        jobInfo.setCaption(title);
        return this;
    }

    public RealTimeJobBuilder setTaskClassName(String taskClassName) {
        jobInfo.setTaskClassname(taskClassName);
        return this;
    }

    public RealTimeJobBuilder addCustomParams(String key, Object value) {
        jobInfo.getParams().put(key, value);
        return this;
    }

    public TaskInfo showForm(AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        return showForm(plugin.getView(), closeCallBack);
    }

    /**
     * Shows the progress window over the view and runs the job; the callback gets the task state.
     */
    public TaskInfo showForm(IFormView view, CloseCallBack closeCallBack) {
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setAppId(view.getFormShowParameter().getAppId());
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(jobInfo.getCaption());
        jobFormInfo.setCanBackground(canBackground);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setParentPageId(view.getPageId());
        return JobForm.dispatch(jobFormInfo, view);
    }
}
