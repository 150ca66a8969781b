/*
 * Lists four ways a traced value can arise, each with a short code and a multilingual display
 * name. Each display name is built from a default text, a resource key and a project name.
 */
package kd.epm.eb.formplugin.datatrace.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum DataTraceValueType {

    /**
     * Each constant gets its own bridge object from a static helper when the enum class is
     * initialized.
     */
    AGG("agg", getAggName()),                       // 动态计算
    FUNC("func", getFuncName()),                    // 规则计算
    INPUT("input", getInputName()),                 // 手工录入
    REF_FUNC("refFunc", getRefFuncName());          // 关系函数

    private final String code;
    private final MultiLangEnumBridge name;

    DataTraceValueType(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    public MultiLangEnumBridge getName() {
        return this.name;
    }


    private static MultiLangEnumBridge getAggName() {
        // Resource keys follow constant order, from ValueTypeEnum_0 for AGG to ValueTypeEnum_3 for
        // REF_FUNC.
        return new MultiLangEnumBridge("动态计算", "ValueTypeEnum_0", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getFuncName() {
        return new MultiLangEnumBridge("规则计算", "ValueTypeEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getInputName() {
        return new MultiLangEnumBridge("手工录入", "ValueTypeEnum_2", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getRefFuncName() {
        return new MultiLangEnumBridge("关系函数", "ValueTypeEnum_3", "epm-eb-formplugin");
    }
}
