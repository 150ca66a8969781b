// Stand-in for the host platform's job dispatch with a progress window: runs the task now, then closes the
// window as the host does, handing {"taskinfo": task state as JSON} to the close callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {

    private JobForm() {
    }

    public static TaskInfo dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        TaskInfo task = AbstractTask.run(job.getTaskClassname(), job.getId(), job.getParams());
        if (jobFormInfo.getCloseCallBack() != null && view instanceof FormView) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(task));
            ((FormView) view).closedCallBack(jobFormInfo.getCloseCallBack(), returnData);
        }
        return task;
    }
}
