/*
 * Holds one execution unit cut from a master task, linked back to it by masterTaskId and ordered
 * among its siblings by seq. Type, master id, key, parameter text, sequence and priority are fixed
 * at construction. The id, trace id, status and result are set afterwards as the sub-task moves
 * through execution.
 */
package kd.epm.eb.common.taskdistributed.model;

import java.io.Serializable;

import kd.epm.eb.common.taskdistributed.TaskConstants.TaskStatus;

/**
 * 子任务：主任务拆分出的一个执行单元，参数为 JSON 文本
 */
public class SubTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private final TaskType taskType;
    /**
     * Holds the id of the owning MasterTask, so that task needs its id assigned before this object
     * is built.
     */
    private final Long masterTaskId;
    private final String taskKey;
    /**
     * Holds the parameter as text, not an object, and it cannot change after construction.
     */
    private final String taskParam;
    /**
     * Position of this unit among the sub-tasks of the same master task.
     */
    private final int seq;
    private final int priority;
    /**
     * Starts null and is filled in later through setTraceId.
     */
    private String traceId;
    /**
     * Starts as WAITING like MasterTask; it changes only through setStatus.
     */
    private TaskStatus status = TaskStatus.WAITING;
    private TaskResult taskResult;

    public SubTask(TaskType taskType, Long masterTaskId, String taskKey, String taskParam, int seq, int priority) {
        this.taskType = taskType;
        this.masterTaskId = masterTaskId;
        this.taskKey = taskKey;
        this.taskParam = taskParam;
        this.seq = seq;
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

    public Long getMasterTaskId() {
        return masterTaskId;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public String getTaskParam() {
        return taskParam;
    }

    public int getSeq() {
        return seq;
    }

    public int getPriority() {
        return priority;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public TaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        this.taskResult = taskResult;
    }
}
