/*
 * Holds the outcome of one task run: the task id, a success flag, an optional result value and an
 * error message. The two static factories are the intended way to build a filled result.
 */
package kd.epm.eb.common.taskdistributed.model;

import java.io.Serializable;

/**
 * 任务执行结果
 */
public class TaskResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;
    private boolean success;
    private Object result;
    private String errorMessage;

    /**
     * Leaves success false and every reference field null, which reads as a failure carrying no
     * message.
     */
    public TaskResult() {
    }

    private TaskResult(Long taskId, boolean success, Object result, String errorMessage) {
        this.taskId = taskId;
        this.success = success;
        this.result = result;
        this.errorMessage = errorMessage;
    }

    /**
     * The error message is always null on this path.
     */
    public static TaskResult success(Long taskId, Object result) {
        return new TaskResult(taskId, true, result, null);
    }

    /**
     * Keeps a result value even on failure, so partial output can travel with the error text.
     */
    public static TaskResult failure(Long taskId, Object result, String errorMessage) {
        return new TaskResult(taskId, false, result, errorMessage);
    }

    public Long getTaskId() {
        return taskId;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
