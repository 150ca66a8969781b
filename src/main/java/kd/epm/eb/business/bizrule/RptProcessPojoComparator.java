/*
 * Compares two report processes on a fixed sequence of keys and returns the first non-zero result.
 * The first key is whether the process id equals currRptProcess. Each later key is looked up in
 * its own rank map: the task list id goes to taskListOrSchemePriority, and the entity, budget
 * period, data type and version member numbers, taken from the pojo's dimension-to-member map, go
 * to entPriority, bpPriority, dtPriority and verPriority. A missing map, key or rank counts as
 * Integer.MAX_VALUE.
 */
package kd.epm.eb.business.bizrule;

import java.util.Comparator;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;

/**
 * 报表流程的排序：当前报表流程在前，其次依次比较任务列表（或报表方案）、组织、预算期间、数据类型、版本的优先级，
 * 优先级数小者在前，不在优先级表中的排最后。
 */
public class RptProcessPojoComparator implements Comparator<ReportProcessPojo> {

    private final Map<String, Integer> taskListOrSchemePriority;
    private final Map<String, Integer> entPriority;
    private final Map<String, Integer> bpPriority;
    private final Map<String, Integer> dtPriority;
    private final Map<String, Integer> verPriority;
    private final Long currRptProcess;

    public RptProcessPojoComparator(Map<String, Integer> taskListOrSchemePriority, Map<String, Integer> entPriority,
                                    Map<String, Integer> bpPriority, Map<String, Integer> dtPriority,
                                    Map<String, Integer> verPriority, Long currRptProcess) {
        this.taskListOrSchemePriority = taskListOrSchemePriority;
        this.entPriority = entPriority;
        this.bpPriority = bpPriority;
        this.dtPriority = dtPriority;
        this.verPriority = verPriority;
        this.currRptProcess = currRptProcess;
    }

    public Long getCurrRptProcess() {
        return currRptProcess;
    }

    @Override
    public int compare(ReportProcessPojo a, ReportProcessPojo b) {
        // Negating makes the current process false, and Boolean.compare orders false before true,
        // so the current process sorts first. If both or neither are current, the result is 0 and
        // comparison moves on.
        int current = Boolean.compare(!isCurrent(a), !isCurrent(b));
        if (current != 0) {
            return current;
        }
        // The id is turned into a string before lookup, so the rank maps must be keyed by the
        // decimal id text, for example "1001".
        int result = Integer.compare(priority(taskListOrSchemePriority, String.valueOf(a.getTaskListIdLong())),
                priority(taskListOrSchemePriority, String.valueOf(b.getTaskListIdLong())));
        String[][] dims = {{SysDimensionEnum.Entity.getNumber()}, {SysDimensionEnum.BudgetPeriod.getNumber()},
                {SysDimensionEnum.DataType.getNumber()}, {SysDimensionEnum.Version.getNumber()}};
        Map<?, ?>[] priorities = {entPriority, bpPriority, dtPriority, verPriority};
        // The loop runs only while every earlier key has tied. For example, equal task list ranks
        // and entity ranks 1 and 3 give -1, and period, data type and version are never looked at.
        for (int i = 0; result == 0 && i < dims.length; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Integer> priority = (Map<String, Integer>) priorities[i];
            result = Integer.compare(priority(priority, member(a, dims[i][0])), priority(priority, member(b, dims[i][0])));
        }
        return result;
    }

    private boolean isCurrent(ReportProcessPojo pojo) {
        return currRptProcess != null && currRptProcess.equals(pojo.getReportProcessIdLong());
    }

    private static String member(ReportProcessPojo pojo, String dimNumber) {
        return pojo.getDimAndMemNumMap() == null ? null : pojo.getDimAndMemNumMap().get(dimNumber);
    }

    /**
     * A missing rank becomes Integer.MAX_VALUE, so ranked processes go before unranked ones. Two
     * unranked processes tie on that key and are decided by the next key.
     */
    private static int priority(Map<String, Integer> priority, String key) {
        Integer value = priority == null || key == null ? null : priority.get(key);
        return value == null ? Integer.MAX_VALUE : value;
    }
}
