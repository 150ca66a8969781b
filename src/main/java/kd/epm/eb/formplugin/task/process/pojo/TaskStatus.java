/*
 * Status filters used when selecting report instances in the task monitor.
 */
package kd.epm.eb.formplugin.task.process.pojo;

/**
 * 任务监控按状态筛选报表实例：全部、未开始、编制中、已提交、已审核、未执行完毕、逾期、只读
 */
public enum TaskStatus {
    ALL,
    NOSTART,
    STARTTING,
    COMMITED,
    AUDITED,
    INCOMPLETE,
    OVERDUE,
    READONLY
}
