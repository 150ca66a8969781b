/*
 * Static helpers for rule functions. They record member views, flatten nested functions into a map
 * by key, build display strings, trim function lists and calculation ranges, and find the dataset
 * behind a relation function's account members. Most helpers work on a RuleFunction's parameter
 * map, whose values may be strings or nested functions. The dataset lookup parses nested function
 * JSON through RuleFunctionFactory and resolves members through IModelCacheHelper. Several methods
 * change their arguments in place instead of returning copies.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * 规则函数工具。
 */
public class RuleFunctionUtils {

    private RuleFunctionUtils() {
    }

    /**
     * 记下引用中成员所在的视图
     */
    public static void putMemberQuoteViewMap(Long memberId, Long viewId, MemberQuoteDao quoteDao) {
        quoteDao.getMemberViewMap().put(memberId, viewId);
    }

    /**
     * 把函数参数中的子函数（逐层）按 functionKey 放入 map。
     */
    public static void putInChildFun(Map<String, RuleFunction> functionMap, RuleFunction function) {
        // A null function or a null parameter map adds nothing to the map.
        if (function == null || function.getAllVals() == null) {
            return;
        }
        // The walk is depth first: a child is stored before its own children, and a later function
        // with the same key replaces an earlier one. Example: if A holds B and B holds C, the map
        // gains B and then C, but never A itself.
        for (Object val : function.getAllVals().values()) {
            if (val instanceof RuleFunction) {
                RuleFunction child = (RuleFunction) val;
                functionMap.put(child.getFunctionKey(), child);
                putInChildFun(functionMap, child);
            }
        }
    }

    /**
     * 成员范围的显示串：成员名称以逗号连接，排除的成员前加“-”，如 East,-West。
     */
    public static String getFunctionShowString(List<MemberCondition> memberConditionList) {
        List<String> names = new ArrayList<>(memberConditionList.size());
        for (MemberCondition condition : memberConditionList) {
            // Only Boolean.TRUE marks a member as removed, so a null flag counts as included.
            // Example: East with a null flag and West with a true flag give "East,-West".
            names.add((Boolean.TRUE.equals(condition.getRemoveBoolean()) ? "-" : "") + condition.getName());
        }
        return String.join(",", names);
    }

    /**
     * 函数列表中不提供 Prior 函数。
     */
    public static void removePriorFunc2RuleFunctionEnum(List<RuleFunctionEnum> functionEnumList) {
        // Every Prior entry is removed in place, so the list passed in must be modifiable.
        functionEnumList.removeIf(function -> function == RuleFunctionEnum.Prior);
    }

    /**
     * 关系函数所选维度，函数为空时返回 null。
     */
    public static String getRelationDimNumber(String functionJson) {
        // Null or empty JSON returns null without parsing. Malformed JSON throws a KDBizException
        // from the factory, and a non-string DIMENSIONLIST value causes a ClassCastException.
        if (functionJson == null || functionJson.isEmpty()) {
            return null;
        }
        return (String) RuleFunctionFactory.fromJsonString(functionJson).getAllVals().get(FunctionItemEnum.DIMENSIONLIST.getKey());
    }

    /**
     * 关系函数所选科目成员的数据集：取第一个科目成员的数据集；成员本身是函数时逐层取。
     * 所选维度不是科目或未选成员时返回 null。
     */
    public static Long resolveDatasetIdFromRelationFunction(IModelCacheHelper modelCache, RuleFunction ruleFunction) {
        Map<String, Object> allVals = ruleFunction.getAllVals();
        // Each row holds the dimension key, member key and nested-function flag key for one side
        // of the relation. The first side is tried before the second.
        String[][] sides = {{FunctionItemEnum.DIMENSIONLIST.getKey(), FunctionItemEnum.DIMEMBER.getKey(), "childIsFun"},
                {FunctionItemEnum.DIMENSIONLIST2.getKey(), FunctionItemEnum.DIMEMBER2.getKey(), "childIsFun2"}};
        for (String[] side : sides) {
            // A side is skipped unless its dimension is Account and it has a member value.
            if (!SysDimensionEnum.Account.getNumber().equals(allVals.get(side[0])) || allVals.get(side[1]) == null) {
                continue;
            }
            String value = String.valueOf(allVals.get(side[1]));
            // The flag is compared with the string "true", so a Boolean true stored in the map
            // does not match. When the flag matches, the member value is function JSON, and the
            // method parses it and recurses on the nested function.
            if ("true".equals(allVals.get(side[2]))) {
                return resolveDatasetIdFromRelationFunction(modelCache, RuleFunctionFactory.fromJsonString(value));
            }
            // Only the first comma-separated number is looked up. Example: "A001,A002" resolves
            // A001. If that member is missing, the method returns null at once without trying the
            // second side.
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, value.split(",")[0]);
            return member == null ? null : member.getDatasetId();
        }
        return null;
    }

    /**
     * 函数参数中所记视图编码（viewNumberKey）对应的视图id；viewIdMap 中已有该维度时取之。
     */
    public static Long getDimensionViewId(Map<String, Object> allValues, String dimNumber, Map<Object, Object> viewIdMap,
                                          String viewNumberKey, Long modelId, Map<String, Long> viewNumberMap) {
        // A Long already cached under the dimension number wins. A cached value of any other type
        // is ignored, and the view number is looked up instead.
        Object cached = viewIdMap.get(dimNumber);
        if (cached instanceof Long) {
            return (Long) cached;
        }
        Object viewNumber = allValues.get(viewNumberKey);
        // Returns null when the parameter is missing or no number map is given. Otherwise the
        // parameter value is turned into a string and used as the lookup key, so a missing key
        // also gives null.
        return viewNumber == null || viewNumberMap == null ? null : viewNumberMap.get(String.valueOf(viewNumber));
    }

    /**
     * 从计算范围中去掉不能作为单元格计算的成员：空编码与未解析的变量成员（$开头）
     */
    public static void removeNotCalcMembers(Map<String, Set<String>> range) {
        // Each set is edited in place, so the sets must be modifiable. Null, blank and $-prefixed
        // numbers are dropped, and a dimension whose members are all dropped stays in the map with
        // an empty set.
        range.values().forEach(members -> members.removeIf(number -> number == null || number.trim().isEmpty() || number.startsWith("$")));
    }

    /**
     * 规则左等式可用的度量数据类型（货币、数值、百分比、文本、枚举）的索引。
     */
    public static Set<String> getMetDataTypeEnumIndexStrSet() {
        // A new set is built on each call from the indexes of these five types, so callers may
        // change the result freely.
        return Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE,
                MetricDataTypeEnum.TEXT, MetricDataTypeEnum.ENUM).map(MetricDataTypeEnum::getIndex).collect(Collectors.toSet());
    }

    /** 同上，只认给出的数据集中的一个。 */
    public static Long resolveDatasetIdFromRelationFunction(IModelCacheHelper modelCache, RuleFunction ruleFunction, List<Dataset> datasets) {
        // Runs the two-argument lookup, then keeps the id only if some dataset in the list has the
        // same id. An empty dataset list therefore always yields null.
        Long datasetId = resolveDatasetIdFromRelationFunction(modelCache, ruleFunction);
        return datasetId != null && datasets.stream().anyMatch(dataset -> datasetId.equals(dataset.getId())) ? datasetId : null;
    }
}
