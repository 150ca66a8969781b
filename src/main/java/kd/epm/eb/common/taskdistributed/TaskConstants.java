/*
 * Holds the status values and completion policies that TaskService uses.
 */
package kd.epm.eb.common.taskdistributed;

/**
 * 分布式任务常量：任务状态与完成策略
 */
public interface TaskConstants {

    /**
     * cancelTask acts only on WAITING and RUNNING tasks. The other values are final states.
     */
    enum TaskStatus {
        WAITING, RUNNING, COMPLETED, FAILED, PARTIAL_SUCCESS, CANCELLED
    }

    /**
     * ALL_COMPLETE runs every sub-task; FAST_FAIL stops at the first failed sub-task.
     */
    enum CompletionPolicy {
        ALL_COMPLETE, FAST_FAIL
    }
}
