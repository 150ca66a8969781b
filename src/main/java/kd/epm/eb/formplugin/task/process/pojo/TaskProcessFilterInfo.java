/*
 * Filter for report instances in the task monitor. A null or empty id set leaves that condition
 * unrestricted, and targetStatus selects reports by status.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.utils.IDUtils;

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

    /** 页面缓存中读回的方案 id 未带类型（JSON 中的整数为 Integer），统一为 Long */
    public void setTaskPackageIds(Set<Long> taskPackageIds) {
        // Values read back from the page cache can hold Integer elements despite the Long type, so
        // each element is converted with IDUtils.toLong into a new HashSet. For example, {5}
        // becomes {5L}. Null stays null.
        this.taskPackageIds = taskPackageIds == null ? null
                : ((Set<?>) taskPackageIds).stream().map(IDUtils::toLong).collect(Collectors.toCollection(HashSet::new));
    }

    public Set<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(Set<Long> taskIds) {
        // Unlike the package ids, these sets are stored as given, without conversion or copying.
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
