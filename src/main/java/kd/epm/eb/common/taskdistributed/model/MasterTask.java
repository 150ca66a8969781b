/*
 * Holds one submitted distributed job before and after it is split into sub-tasks.
 * TaskType.createTask fixes the type, key and priority at construction; everything else is filled
 * in later through setters. The id, the parameter, the status, the completion policy, the three
 * counters and the final result are plain mutable fields. No method here checks one field against
 * another, so the caller that updates them keeps them consistent.
 */
package kd.epm.eb.common.taskdistributed.model;

import java.io.Serializable;

import kd.epm.eb.common.taskdistributed.TaskConstants.CompletionPolicy;
import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;

/**
 * 主任务：提交给任务服务，由拆分器拆成子任务
 */
public class MasterTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the caller assigns it with setId. SubTask.masterTaskId takes this value, so
     * the id must be set before sub-tasks point back to this task.
     */
    private Long id;
    private final TaskType taskType;
    private final String taskKey;
    private final int priority;
    /**
     * Typed as Object, unlike SubTask's String parameter, so any serializable value can be
     * attached after construction.
     */
    private Object taskParam;
    /**
     * Every new task starts as WAITING; only setStatus moves it to another state.
     */
    private TaskStatus status = TaskStatus.WAITING;
    /**
     * Defaults to ALL_COMPLETE unless setCompletionPolicy replaces it before the task is used.
     */
    private CompletionPolicy completionPolicy = CompletionPolicy.ALL_COMPLETE;
    /**
     * These counters start at 0 and are never changed here. Nothing enforces succeedTask +
     * failedTask <= totalTask.
     */
    private int totalTask;
    private int succeedTask;
    private int failedTask;
    private TaskResult taskResult;

    public MasterTask(TaskType taskType, String taskKey, int priority) {
        this.taskType = taskType;
        this.taskKey = taskKey;
        this.priority = priority;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public int getPriority() {
        return priority;
    }

    public Object getTaskParam() {
        return taskParam;
    }

    public void setTaskParam(Object taskParam) {
        this.taskParam = taskParam;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public CompletionPolicy getCompletionPolicy() {
        return completionPolicy;
    }

    public void setCompletionPolicy(CompletionPolicy completionPolicy) {
        this.completionPolicy = completionPolicy;
    }

    public int getTotalTask() {
        return totalTask;
    }

    public void setTotalTask(int totalTask) {
        this.totalTask = totalTask;
    }

    public int getSucceedTask() {
        return succeedTask;
    }

    public void setSucceedTask(int succeedTask) {
        this.succeedTask = succeedTask;
    }

    public int getFailedTask() {
        return failedTask;
    }

    public void setFailedTask(int failedTask) {
        this.failedTask = failedTask;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }
}
