/*
 * Kinds of referring object recorded when members or templates are referenced. Each kind has a
 * string type code and a localized name. Code "1" is Template and code "10" is VersionCopy.
 */
package kd.epm.eb.common.enums.memberQuote;

import kd.bos.dataentity.resource.ResManager;

/**
 * 引用方的类型：成员、模板等被这些对象引用时记入成员引用（eb_memberquote）
 */
public enum MemberQuoteResourceEnum {

    Template("1", "模板", "MemberQuoteResourceEnum_0"),
    BizRule("2", "业务规则", "MemberQuoteResourceEnum_1"),
    BizRuleList("3", "规则列表", "MemberQuoteResourceEnum_2"),
    Examine("4", "勾稽关系", "MemberQuoteResourceEnum_3"),
    ExamineGroup("5", "勾稽关系分类", "MemberQuoteResourceEnum_4"),
    Scheme("6", "编制方案", "MemberQuoteResourceEnum_5"),
    RollInit("7", "滚动预算", "MemberQuoteResourceEnum_6"),
    RULE_BATCH("8", "规则批次", "MemberQuoteResourceEnum_7"),
    Integration_Mapping("9", "集成映射", "MemberQuoteResourceEnum_8"),
    /**
     * Type codes are strings, so "10" sorts right after "1" when ordered as text.
     */
    VersionCopy("10", "版本复制", "MemberQuoteResourceEnum_9");

    private final String type;
    private final String name;
    private final String key;

    MemberQuoteResourceEnum(String type, String name, String key) {
        this.type = type;
        this.name = name;
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // Names load from the epm-eb-formplugin bundle, not the epm-eb-common bundle used by most
        // of the other enums here.
        return ResManager.loadKDString(name, key, "epm-eb-formplugin");
    }
}
