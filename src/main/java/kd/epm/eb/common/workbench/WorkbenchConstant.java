/*
 * Fixed lists for the report workbench. Both are unmodifiable, so any attempt to add, remove or
 * set an element throws UnsupportedOperationException.
 */
package kd.epm.eb.common.workbench;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 工作台常量
 */
public class WorkbenchConstant {

    /** 报表列表页签，顺序与页签控件中的页签一致 */
    public static final List<String> TAB_KEYS = Collections.unmodifiableList(Arrays.asList(
            "tab_all", "tab_unprepared", "tab_tempsave", "tab_underway", "tab_completed"));

    /** 报表页默认的维度排序 */
    public static final List<String> defaultDim = Collections.unmodifiableList(Arrays.asList(
            "Entity", "BudgetPeriod", "Version", "DataType", "Currency", "AuditTrail", "ChangeType", "Account", "Metric"));

    private WorkbenchConstant() {
    }
}
