/*
 * Parameter items of the rule function editor. Each item's key is its constant name in lower case,
 * and its explain text is localized with a key built from that name. canInput marks whether the
 * value is typed in directly. A static EnumMap, filled once when the class initializes, lists in
 * display order the items each RuleFunctionEnum takes. getItemByFunction hands out a new copy of
 * that list, and getItemByKey and getAllItemKey go between keys and constants.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 规则函数编辑界面的参数项。key 为界面上的字段标识，也是函数参数值（allVals）中的键。
 * 回款周期、回款比率是回款分录的列，不能直接录入。
 */
public enum FunctionItemEnum {

    DIMENSIONLIST("维度", true),
    DIMEMBER("维度成员", true),
    DIMENSIONLIST2("维度2", true),
    DIMEMBER2("维度成员2", true),
    DIMEMBERRANGE("成员范围", true),
    DATASET("数据集", true),
    ATTRIBUTE("属性", true),
    ATTRIBUTEVAL("属性值", true),
    LEVEL("层级", true),
    OFFSET("偏移量", true),
    NUMLENGTH("长度", true),
    PERIOD("期间", true),
    RELATIONFUN("关系函数", true),
    DIMGROUP("维度组合", true),
    STRINGFUN("字符串函数", true),
    FIXSTRING("固定字符串", true),
    DIMGROUP2("维度组合2", true),
    STRINGFUN2("字符串函数2", true),
    FIXSTRING2("固定字符串2", true),
    /**
     * Unlike the other items, ACCOUNT's explain is a full hint sentence rather than a short label.
     */
    ACCOUNT("选择科目及其他维度成员组合，作为待确认收入的取数来源。", true),
    RETURNPERIOD("回款期间", true),
    RETURNPERIODNUM("回款期数", true),
    CONFIRMPERIOD("确认期数", true),
    TAXRATECHECK("含税", true),
    TAXRATE("税率", true),
    /**
     * The last three items have canInput false. Only RETURNENTITY is mapped to a function
     * (RecognitionSP); RETURNCYCLE and RETURNSCALE appear in no list.
     */
    RETURNENTITY("回款分录", false),
    RETURNCYCLE("回款周期", false),
    RETURNSCALE("回款比率", false);

    /**
     * Keyed by function. Every RuleFunctionEnum constant gets an entry below, and each list comes
     * from Arrays.asList, so it is fixed-size and shared by all callers.
     */
    private static final Map<RuleFunctionEnum, List<FunctionItemEnum>> FUNCTION_ITEMS = new EnumMap<>(RuleFunctionEnum.class);

    static {
        FUNCTION_ITEMS.put(RuleFunctionEnum.Ancestor, Arrays.asList(DIMENSIONLIST, DIMEMBER, LEVEL));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Children, Arrays.asList(DIMENSIONLIST, DIMEMBER));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Parent, Arrays.asList(DIMENSIONLIST, DIMEMBER));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Relative, Arrays.asList(DIMENSIONLIST, DIMEMBER, LEVEL));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Sibling, Arrays.asList(DIMENSIONLIST, DIMEMBER));
        FUNCTION_ITEMS.put(RuleFunctionEnum.IsChild, Arrays.asList(DIMENSIONLIST, DIMEMBER));
        FUNCTION_ITEMS.put(RuleFunctionEnum.CurrMBR, Arrays.asList(DIMENSIONLIST));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Prior, Arrays.asList(DIMENSIONLIST, DIMEMBERRANGE, OFFSET));
        FUNCTION_ITEMS.put(RuleFunctionEnum.List, Arrays.asList(DIMENSIONLIST, DIMEMBERRANGE));
        FUNCTION_ITEMS.put(RuleFunctionEnum.XRange, Arrays.asList(DIMENSIONLIST, DIMEMBER, DIMENSIONLIST2, DIMEMBER2));
        // Member takes the same three first-argument items that MemberFunctionParamEnum offers:
        // DIMGROUP, STRINGFUN and FIXSTRING.
        FUNCTION_ITEMS.put(RuleFunctionEnum.Member, Arrays.asList(DIMENSIONLIST, DATASET, DIMGROUP, STRINGFUN, FIXSTRING));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Attribute, Arrays.asList(DIMENSIONLIST, DIMEMBERRANGE, ATTRIBUTE, ATTRIBUTEVAL));
        FUNCTION_ITEMS.put(RuleFunctionEnum.GetAttribute, Arrays.asList(DIMENSIONLIST, DIMEMBER, ATTRIBUTE));
        FUNCTION_ITEMS.put(RuleFunctionEnum.IsAttribute, Arrays.asList(DIMENSIONLIST, ATTRIBUTE, ATTRIBUTEVAL));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Date, Arrays.asList(PERIOD));
        FUNCTION_ITEMS.put(RuleFunctionEnum.YearValue, Arrays.asList(ACCOUNT, RELATIONFUN, PERIOD));
        FUNCTION_ITEMS.put(RuleFunctionEnum.GetName, Arrays.asList(DIMENSIONLIST, DIMEMBER));
        FUNCTION_ITEMS.put(RuleFunctionEnum.GetNumber, Arrays.asList(DIMENSIONLIST, DIMEMBER));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Left, Arrays.asList(DIMGROUP, STRINGFUN, FIXSTRING, NUMLENGTH));
        FUNCTION_ITEMS.put(RuleFunctionEnum.Right, Arrays.asList(DIMGROUP, STRINGFUN, FIXSTRING, NUMLENGTH));
        // Concat takes the three first-argument items followed by the three second-argument items
        // that DimGroup2ParamEnum points at.
        FUNCTION_ITEMS.put(RuleFunctionEnum.Concat, Arrays.asList(DIMGROUP, STRINGFUN, FIXSTRING, DIMGROUP2, STRINGFUN2, FIXSTRING2));
        // RecognitionP uses RETURNPERIODNUM, while RecognitionPC uses RETURNPERIOD; otherwise
        // their lists are the same.
        FUNCTION_ITEMS.put(RuleFunctionEnum.RecognitionP, Arrays.asList(ACCOUNT, RETURNPERIODNUM, CONFIRMPERIOD, TAXRATECHECK, TAXRATE));
        FUNCTION_ITEMS.put(RuleFunctionEnum.RecognitionPC, Arrays.asList(ACCOUNT, RETURNPERIOD, CONFIRMPERIOD, TAXRATECHECK, TAXRATE));
        FUNCTION_ITEMS.put(RuleFunctionEnum.RecognitionSP, Arrays.asList(ACCOUNT, TAXRATECHECK, TAXRATE, RETURNENTITY));
    }

    private final String explain;
    private final boolean canInput;

    FunctionItemEnum(String explain, boolean canInput) {
        this.explain = explain;
        this.canInput = canInput;
    }

    public String getKey() {
        // For example DIMEMBERRANGE gives "dimemberrange". Renaming a constant changes the field
        // key the editor looks up.
        return name().toLowerCase();
    }

    public String getExplain() {
        // The resource key is built from the constant name, for example
        // "FunctionItemEnum_TAXRATE", so renaming a constant also breaks its translation lookup.
        return ResManager.loadKDString(explain, "FunctionItemEnum_" + name(), "epm-eb-common");
    }

    public boolean isCanInput() {
        return canInput;
    }

    /**
     * Returns one key per constant in declaration order, 28 in all, including items that cannot be
     * typed in.
     */
    public static String[] getAllItemKey() {
        FunctionItemEnum[] items = values();
        String[] keys = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            keys[i] = items[i].getKey();
        }
        return keys;
    }

    public static List<FunctionItemEnum> getItemByFunction(RuleFunctionEnum function) {
        // The list is copied so callers can add or remove items without touching the shared,
        // fixed-size map entry. A null or unmapped function gives an empty list, because EnumMap
        // returns no value for it.
        return new ArrayList<>(FUNCTION_ITEMS.getOrDefault(function, new ArrayList<>(0)));
    }

    public static FunctionItemEnum getItemByKey(String key) {
        for (FunctionItemEnum item : values()) {
            // Keys are lower case, so "TAXRATE" or null returns null, while "taxrate" returns
            // TAXRATE.
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }
}
