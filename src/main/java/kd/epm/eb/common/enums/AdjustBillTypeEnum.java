/*
 * Gives each bill type code a name bridge whose text is resolved in the current language when it
 * is used, rather than a plain string.
 */
package kd.epm.eb.common.enums;

/**
 * 调整单类型：code 为单据 billtype 字段保存的值。ADJPST 为调剂单（bgm_adjpstbill），其余为调整单。
 */
public enum AdjustBillTypeEnum {
    /**
     * Resource keys AdjustBillTypeEnum_0 and _1 in epm-eb-common stay paired with these entries.
     */
    ADJUST("1", new MultiLangEnumBridge("预算调整单", "AdjustBillTypeEnum_0", "epm-eb-common")),
    ADJPST("2", new MultiLangEnumBridge("预算调剂单", "AdjustBillTypeEnum_1", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    AdjustBillTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
