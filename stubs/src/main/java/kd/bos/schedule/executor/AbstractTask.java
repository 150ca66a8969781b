// Stand-in for the host platform's scheduled task base: the task reports progress and custom data into
// its TaskInfo while it runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public MessageHandler getMessageHandle() {
        return null;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }

    protected void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }

    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    protected void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(SerializationUtils.toJsonString(customData));
    }

    /** Runs a task class now, in this thread, as the scheduler would; gives back its final state. */
    public static TaskInfo run(String taskClassName, String jobId, Map<String, Object> params) {
        TaskInfo info = new TaskInfo();
        info.setJobId(jobId);
        info.setStatus("RUNNING");
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
            task.setTaskInfo(info);
            task.execute(RequestContext.get(), params);
            info.setStatus("COMPLETED");
            info.setProgress(100);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot start task " + taskClassName, e);
        } catch (RuntimeException e) {
            info.setStatus("FAILED");
            info.setDesc(e.getMessage());
            LogFactory.getLog(AbstractTask.class).error("task " + taskClassName + " failed", e);
        }
        return info;
    }
}
