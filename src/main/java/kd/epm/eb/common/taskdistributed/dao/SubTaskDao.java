/*
 * Writes into the live sub-task list that TaskService keeps for a master task.
 */
package kd.epm.eb.common.taskdistributed.dao;

import java.util.List;

import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;

/**
 * 子任务存取
 */
public class SubTaskDao {
    private static final SubTaskDao instance = new SubTaskDao();

    public static SubTaskDao getInstance() {
        return instance;
    }

    /**
     * Stores a failed result on the sub-task with the given trace id.
     */
    public void updateAsFail(Long masterTaskId, String traceId, TaskResult taskResult) {
        // An unknown master id, or one whose split has not stored its list yet, gives null and
        // nothing is done.
        List<SubTask> subTasks = TaskService.getInstance().querySubTasks(masterTaskId);
        if (subTasks == null) {
            return;
        }
        for (SubTask subTask : subTasks) {
            // A null traceId matches nothing. The result stored here replaces the one execute
            // returns, but a sub-task that has already finished keeps its counted outcome.
            if (traceId != null && traceId.equals(subTask.getTraceId())) {
                subTask.setTaskResult(taskResult);
            }
        }
    }
}
