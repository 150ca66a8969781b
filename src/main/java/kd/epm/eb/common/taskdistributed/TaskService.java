/*
 * Runs each submitted master task synchronously on the caller's thread. The task type supplies a
 * splitter and an executor, the sub-tasks run in order with success and failure counts, and the
 * executor's completeTask builds the final result. Master tasks and their sub-task lists are kept
 * in maps by id, which queryTask, querySubTasks, SubTaskDao, updateTaskResult and cancelTask read
 * or change. The loop stops as soon as the master status leaves RUNNING. Master and sub-tasks draw
 * their ids from one counter.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.taskdistributed.TaskConstants.CompletionPolicy;
import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;

/**
 * 分布式任务服务：提交主任务后按任务类型拆分，并在本进程内依次执行子任务，最后汇总结果。
 */
public class TaskService {
    private static final Log log = LogFactory.getLog(TaskService.class);
    private static final TaskService instance = new TaskService();

    /**
     * Seeded from the clock and shared by master and sub-tasks, so no two tasks in this process
     * get the same id.
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, MasterTask> masterTasks = new ConcurrentHashMap<>();
    private final Map<Long, List<SubTask>> subTasks = new ConcurrentHashMap<>();

    public static TaskService getInstance() {
        return instance;
    }

    private TaskService() {
    }

    /**
     * run finishes before the id is returned, so queryTask shows a final status right away. The
     * task is stored first so calls made during run can find it.
     */
    public Long submitTask(MasterTask masterTask) {
        masterTask.setId(ids.incrementAndGet());
        masterTasks.put(masterTask.getId(), masterTask);
        run(masterTask);
        return masterTask.getId();
    }

    private void run(MasterTask masterTask) {
        AbstractTaskExecutor executor;
        List<SubTask> tasks;
        try {
            TaskSplitter splitter = masterTask.getTaskType().newSplitter();
            executor = masterTask.getTaskType().newExecutor();
            // The task fails without ever becoming RUNNING.
            if (splitter == null || executor == null) {
                finish(masterTask, TaskStatus.FAILED, TaskResult.failure(masterTask.getId(), null, "no executor for " + masterTask.getTaskType()));
                return;
            }
            masterTask.setStatus(TaskStatus.RUNNING);
            // A copy, so a list the splitter keeps cannot change later.
            tasks = new ArrayList<>(splitter.split(masterTask));
        } catch (Exception e) {
            log.error("split task error", e);
            finish(masterTask, TaskStatus.FAILED, TaskResult.failure(masterTask.getId(), null, e.getMessage()));
            return;
        }
        // Stored before execution so SubTaskDao.updateAsFail can reach sub-tasks while they run.
        subTasks.put(masterTask.getId(), tasks);
        masterTask.setTotalTask(tasks.size());
        for (SubTask subTask : tasks) {
            // cancelTask or updateTaskResult moves the status off RUNNING, and that stops the
            // remaining sub-tasks here.
            if (masterTask.getStatus() != TaskStatus.RUNNING) {
                break;
            }
            // Ids are given only when a sub-task is reached, so skipped sub-tasks keep no id.
            subTask.setId(ids.incrementAndGet());
            subTask.setTraceId(String.valueOf(subTask.getId()));
            subTask.setStatus(TaskStatus.RUNNING);
            TaskResult result;
            try {
                result = executor.execute(subTask);
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag for later code.
                Thread.currentThread().interrupt();
                result = TaskResult.failure(subTask.getId(), null, "interrupted");
            } catch (Exception e) {
                log.error("execute sub task error", e);
                result = TaskResult.failure(subTask.getId(), null, e.getMessage());
            }
            // A result stored during execution wins. For example, if execute returns success but
            // updateAsFail stored a failure, the sub-task counts as failed.
            if (subTask.getTaskResult() == null) {
                subTask.setTaskResult(result);
            }
            // A null result counts as a failure.
            boolean success = subTask.getTaskResult() != null && subTask.getTaskResult().isSuccess();
            subTask.setStatus(success ? TaskStatus.COMPLETED : TaskStatus.FAILED);
            if (success) {
                masterTask.setSucceedTask(masterTask.getSucceedTask() + 1);
            } else {
                masterTask.setFailedTask(masterTask.getFailedTask() + 1);
            }
            executor.afterExecute(masterTask, subTask, subTask.getTaskResult());
            if (!success && masterTask.getCompletionPolicy() == CompletionPolicy.FAST_FAIL) {
                break;
            }
        }
        // Cancelled or externally finished tasks keep their status and result, and completeTask is
        // not called.
        if (masterTask.getStatus() != TaskStatus.RUNNING) {
            return;
        }
        TaskResult result = executor.completeTask(masterTask, tasks);
        TaskStatus status;
        // For example, 5 of 5 succeeded gives COMPLETED, and FAST_FAIL stopping after 2 successes
        // gives PARTIAL_SUCCESS. Zero sub-tasks also gives COMPLETED, because 0 equals the size.
        if (masterTask.getFailedTask() == 0 && masterTask.getSucceedTask() == tasks.size()) {
            status = TaskStatus.COMPLETED;
        } else if (masterTask.getSucceedTask() > 0) {
            status = TaskStatus.PARTIAL_SUCCESS;
        } else {
            status = TaskStatus.FAILED;
        }
        finish(masterTask, status, result);
    }

    private void finish(MasterTask masterTask, TaskStatus status, TaskResult result) {
        masterTask.setStatus(status);
        masterTask.setTaskResult(result);
    }

    public MasterTask queryTask(Long taskId) {
        return masterTasks.get(taskId);
    }

    public List<SubTask> querySubTasks(Long taskId) {
        return subTasks.get(taskId);
    }

    /**
     * Sets the master task's result from outside; a failure stops its remaining sub-tasks.
     */
    public void updateTaskResult(Long taskId, TaskResult taskResult) {
        MasterTask masterTask = masterTasks.get(taskId);
        if (masterTask != null) {
            // Either outcome moves the status off RUNNING, so a running loop stops too. Unknown
            // ids are ignored.
            finish(masterTask, taskResult.isSuccess() ? TaskStatus.COMPLETED : TaskStatus.FAILED, taskResult);
        }
    }

    public void cancelTask(Collection<Long> taskIds) {
        for (Long taskId : taskIds) {
            // Null and unknown ids are skipped, and finished tasks keep their status.
            MasterTask masterTask = taskId == null ? null : masterTasks.get(taskId);
            if (masterTask != null && (masterTask.getStatus() == TaskStatus.WAITING || masterTask.getStatus() == TaskStatus.RUNNING)) {
                masterTask.setStatus(TaskStatus.CANCELLED);
            }
        }
    }
}
