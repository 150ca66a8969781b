/*
 * Rule function types, each pairing a dropdown key with a localized name. All is a filter value:
 * RuleFunctionEnum.getFunctionsByType treats it as matching every function, and no function itself
 * has the type All.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 规则函数类型，key 为函数类型下拉框的值。
 */
public enum RuleFunctionTypeEnum {

    All("all", "全部", "RuleFunctionTypeEnum_0"),
    Relation("relation", "关系函数", "RuleFunctionTypeEnum_1"),
    Attribute("attribute", "属性函数", "RuleFunctionTypeEnum_2"),
    Date("date", "日期函数", "RuleFunctionTypeEnum_3"),
    String("string", "字符串函数", "RuleFunctionTypeEnum_4"),
    Finance("finance", "财务函数", "RuleFunctionTypeEnum_5");

    private final java.lang.String key;
    private final java.lang.String name;
    private final java.lang.String resKey;

    RuleFunctionTypeEnum(java.lang.String key, java.lang.String name, java.lang.String resKey) {
        this.key = key;
        this.name = name;
        this.resKey = resKey;
    }

    public java.lang.String getKey() {
        return key;
    }

    public java.lang.String getName() {
        return ResManager.loadKDString(name, resKey, "epm-eb-common");
    }

    public static RuleFunctionTypeEnum getEnumByKey(java.lang.String key) {
        for (RuleFunctionTypeEnum typeEnum : values()) {
            // The key match is exact and lower case, so "Relation" or null returns null while
            // "relation" returns Relation.
            if (typeEnum.key.equals(key)) {
                return typeEnum;
            }
        }
        return null;
    }
}
