/*
 * TaskService calls execute for each sub-task in order, then afterExecute, and finally
 * completeTask once, unless the master task stopped running early.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.List;

import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;

/**
 * 子任务执行者：执行每个子任务，全部结束后汇总主任务结果
 */
public abstract class AbstractTaskExecutor {

    protected final TaskType taskType;

    protected AbstractTaskExecutor(TaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * A thrown exception becomes a failed result. A result already stored on the sub-task while it
     * ran takes precedence over the one returned.
     */
    public abstract TaskResult execute(SubTask subTask) throws InterruptedException;

    /**
     * Called after each sub-task, with the master task's counters already updated.
     */
    public void afterExecute(MasterTask masterTask, SubTask subTask, TaskResult taskResult) {
    }

    /**
     * Gets every split sub-task, including ones never run when the loop stopped early. The
     * returned result becomes the master task's result.
     */
    public abstract TaskResult completeTask(MasterTask masterTask, List<SubTask> subTasks);

    /**
     * 子任务超时时间（秒）
     */
    public int getTimeout(SubTask subTask) {
        return taskType.getTimeout();
    }
}
