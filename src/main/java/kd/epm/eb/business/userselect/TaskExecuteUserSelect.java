/*
 * Serializable bean holding a task execution page's remembered choice: one period id and a set of
 * version ids.
 */
package kd.epm.eb.business.userselect;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 任务执行页面记住的用户选择：期间与版本
 */
public class TaskExecuteUserSelect implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long periodId;
    /**
     * Starts as an empty set, so a new object returns an empty set rather than null. setVersionIds
     * can replace it with any set, including null.
     */
    private Set<Long> versionIds = new HashSet<>();

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getVersionIds() {
        return versionIds;
    }

    public void setVersionIds(Set<Long> versionIds) {
        this.versionIds = versionIds;
    }
}
