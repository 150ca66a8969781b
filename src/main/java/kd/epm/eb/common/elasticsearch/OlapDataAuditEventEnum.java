/*
 * Lists the business operations that write cube data, each with a lower-case index and a localized
 * name. OlapDataAuditService takes the event from the current save context and logs the index as
 * the operation type and the name as its label.
 */
package kd.epm.eb.common.elasticsearch;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 多维数据审计事件：写入多维库的数据来自哪种业务操作。index 记入操作日志的操作类型（optype）。
 */
public enum OlapDataAuditEventEnum {
    /**
     * Each name bridge holds default Chinese text, a resource key numbered 0 to 6 and the
     * epm-eb-common project, from which the current-language text is loaded.
     */
    Adjust("adjust", new MultiLangEnumBridge("预算调整", "OlapDataAuditEventEnum_0", "epm-eb-common")),
    BudgetControl("budgetcontrol", new MultiLangEnumBridge("预算控制", "OlapDataAuditEventEnum_1", "epm-eb-common")),
    DataGather("datagather", new MultiLangEnumBridge("数据采集", "OlapDataAuditEventEnum_2", "epm-eb-common")),
    OffsetExecute("offsetexecute", new MultiLangEnumBridge("抵消执行", "OlapDataAuditEventEnum_3", "epm-eb-common")),
    RollBudget("rollbudget", new MultiLangEnumBridge("滚动预算", "OlapDataAuditEventEnum_4", "epm-eb-common")),
    TargetDecompose("targetdecompose", new MultiLangEnumBridge("目标分解", "OlapDataAuditEventEnum_5", "epm-eb-common")),
    VersionCopy("versioncopy", new MultiLangEnumBridge("版本复制", "OlapDataAuditEventEnum_6", "epm-eb-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    OlapDataAuditEventEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
