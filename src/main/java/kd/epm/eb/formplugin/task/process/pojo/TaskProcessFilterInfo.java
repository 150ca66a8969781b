package kd.epm.eb.formplugin.task.process.pojo;

import java.util.Set;

/**
 * 报表实例的筛选：任务包、任务、组织（为空时不限）与目标状态
 */
public class TaskProcessFilterInfo {
    private Set<Long> taskPackageIds;
    private Set<Long> taskIds;
    private Set<Long> orgIds;
    private TaskStatus targetStatus;

    public Set<Long> getTaskPackageIds() {
        return taskPackageIds;
    }

    public void setTaskPackageIds(Set<Long> taskPackageIds) {
        this.taskPackageIds = taskPackageIds;
    }

    public Set<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(Set<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public TaskStatus getTargetStatus() {
        return targetStatus;
    }

    public void setTargetStatus(TaskStatus targetStatus) {
        this.targetStatus = targetStatus;
    }
}
