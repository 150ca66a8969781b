/*
 * Registers each kind of distributed job with the class names of its splitter and executor, plus a
 * sub-task timeout. Both classes are loaded by name through reflection only when newSplitter or
 * newExecutor is called. A wrong name therefore surfaces then as a ReflectiveOperationException,
 * not when the enum loads. createTask is the entry point for making a MasterTask bound to a
 * constant.
 */
package kd.epm.eb.common.taskdistributed.model;

import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.TaskSplitter;

/**
 * 分布式任务类型：每种类型登记其拆分器与执行者（按类名加载）及子任务超时时间（秒）
 */
public enum TaskType {
    /**
     * Each constant takes the splitter class name, the executor class name and the timeout in
     * seconds, for example 1800 = 30 minutes here and 3600 = 60 minutes for RULE_TASK.
     */
    REPORT_EXPORT_BATCH("kd.epm.eb.formplugin.report.excel.distask.ReportExportBatchSplitter",
            "kd.epm.eb.formplugin.report.excel.distask.ReportExportBatchExecutor", 1800),
    REPORT_EXPORT_ORG("kd.epm.eb.formplugin.report.excel.distask.ReportExportOrgSplitter",
            "kd.epm.eb.formplugin.report.excel.distask.ReportExportOrgExecutor", 1800),
    REPORT_BATCH_EXPORT("kd.epm.eb.formplugin.report.batchexport.distask.ReportBatchExportSplitter",
            "kd.epm.eb.formplugin.report.batchexport.distask.ReportBatchExportExecutor", 1800),
    RULE_TASK("kd.epm.eb.formplugin.ruleexec.task.RuleTaskSplitter",
            "kd.epm.eb.formplugin.ruleexec.task.RuleTaskExecutor", 3600);

    private final String splitterClass;
    private final String executorClass;
    private final int timeout;

    TaskType(String splitterClass, String executorClass, int timeout) {
        this.splitterClass = splitterClass;
        this.executorClass = executorClass;
        this.timeout = timeout;
    }

    public MasterTask createTask(String taskKey, int priority) {
        return new MasterTask(this, taskKey, priority);
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * Builds a fresh splitter on every call. The named class needs an accessible no-argument
     * constructor, and a class that does not implement TaskSplitter fails the cast with
     * ClassCastException.
     */
    public TaskSplitter newSplitter() throws ReflectiveOperationException {
        if (splitterClass == null) {
            return null;
        }
        return (TaskSplitter) Class.forName(splitterClass).getDeclaredConstructor().newInstance();
    }

    public AbstractTaskExecutor newExecutor() throws ReflectiveOperationException {
        if (executorClass == null) {
            return null;
        }
        // The executor class must declare an accessible constructor taking a single TaskType. It
        // receives this constant, so the executor knows which type it serves. Each call returns a
        // new instance.
        return (AbstractTaskExecutor) Class.forName(executorClass).getDeclaredConstructor(TaskType.class).newInstance(this);
    }
}
