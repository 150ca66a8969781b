package kd.epm.eb.formplugin.rulemanage;
import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Checks that within a rule row every dimension refers to at most one view. dimViewMap is owned by
 * the caller and filled in place, so views already recorded by earlier calls on the same map count
 * as well. For example, Entity holding {101} followed by a reference to view 202 gives a set of
 * size 2 and throws.
 */
public class RuleJsUtils {

    public static void checkRuleManageRowPojoDifferentView(IModelCacheHelper modelCacheHelper, int i, Map<String, Set<Long>> dimViewMap, RuleManageRowPojo ruleManageRowPojo,Map<Long, Map<String, Long>> dimViewNumberMap) {
        // 行号缺失或非法时按顺序补齐
        if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger().intValue() <= 0) {
            // Loop index i is zero-based, so the row at index 0 becomes row 1. The pojo itself is
            // changed, and the number is used in every error message below.
            ruleManageRowPojo.setOrderNumberInteger(i + 1);
        }
        Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();

        String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
        String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();
        // Seeds the row dimension's set with its main view before any scope or formula view is
        // compared against it.
        Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));

        Long mainView = IDUtils.toLong(mainDimViewIdStr);
        if (IDUtils.isNotEmptyLong(mainView)) {
            viewIdSet.add(mainView);
        }

        // 计算适用范围
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        Set<String> ruleRangeDimSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                String dimNumberStr = ruleRangePojo.getNumberString();
                ruleRangeDimSet.add(dimNumberStr);
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // Looked up again per scope dimension because viewIdSet is reused as a cursor
                    // for whichever dimension is being checked.
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    // The check runs after every add. The first view differing from one already
                    // recorded for that dimension throws at once.
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(dimNumberStr);
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围的%2维度不允许跨视图，请检查。", "RuleErrorInfo_73",
                                "epm-eb-formplugin", orderNumberInteger, dimension.getName()));
                    }
                }
            }
        }

        // 左侧维度
        String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
        // If the left account member cannot be found, the set is empty, which turns the scope rule
        // off for the whole row.
        Set<String> leftDatasetDimSet = leftAccountMember != null ? modelCacheHelper.getDimensionMap(leftAccountMember.getDatasetId()).keySet() : Collections.emptySet();

        // 规则表达式
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // Entries 0 and 1 are never checked. A formula list of two or fewer entries checks
        // nothing, and a null list throws a NullPointerException.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if ("member".equals(formulaPojo.getTypeString())) {
                // A plain member entry is counted under the row's own dimension number, not a
                // dimension read from the entry. Only its non-main members go under their own
                // dimensions.
                viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                Long memViewId = IDUtils.toLong(formulaPojo.getViewIdString());
                if (IDUtils.isNotEmptyLong(memViewId)) {
                    viewIdSet.add(memViewId);
                }
                if (viewIdSet.size() > 1) {
                    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberStr);
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2成员%3维度不允许跨视图，请检查。", "RuleErrorInfo_74",
                            "epm-eb-formplugin", orderNumberInteger, formulaPojo.getValueString(), dimension.getName()));
                }
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    continue;
                }
                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    String dimNumber = formulaMembPojo.getDimNumber();
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2成员%3维度不允许跨视图，请检查。", "RuleErrorInfo_74",
                                "epm-eb-formplugin", orderNumberInteger, formulaMembPojo.getNameString(), dimension.getName()));
                    }
                }
            } else if ("function".equals(formulaPojo.getTypeString())) {
                // 如果是函数,则需要取出第三个子表达式做判断
                String functionName = formulaPojo.getToolEnumKeyString();
                boolean hasAccount =
                        RuleFunctionEnum.YearValue.getName().equals(functionName) ||
                        RuleFunctionEnum.RecognitionSP.getName().equals(functionName) ||
                        RuleFunctionEnum.RecognitionPC.getName().equals(functionName) ||
                        RuleFunctionEnum.RecognitionP.getName().equals(functionName);
                if (hasAccount) {
                    // This assumes these four functions always have at least three sub-formulas.
                    // Fewer throws IndexOutOfBoundsException.
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_75",
                                "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
                    }
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isNotEmpty(notMainMemberList)){
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                            Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            if (IDUtils.isNotEmptyLong(formulaMemViewId)) {
                                viewIdSet.add(formulaMemViewId);
                            }
                            if (viewIdSet.size() > 1) {
                                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_75",
                                        "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
                            }
                        }
                    }
                    // For these functions the nested checks start at the child formula. The
                    // function itself is not converted again, because its account part was handled
                    // above.
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
                } else {
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo, dimViewNumberMap, leftDatasetDimSet);
                }
            }
        }
    }

    private static void checkChildFunctionDifferentView(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger, Set<String> ruleRangeDimSet, FormulaPojo formulaPojo,
                                                        Map<Long, Map<String, Long>> dimViewNumberMap, Set<String> leftDatasetDimSet) {
        if (formulaPojo == null) {
            return;
        }
        // 将表达式内容转换为方法内容
        IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        Set<Long> viewIdSet;
        // 需要取出关联函数的视图
        // toolEnumKey
        String functionName = function.getFunctionName();
        // 提取all_values
        Map<String, Object> allValues = function.getAllVals();

        // Tips:【成员函数】特殊处理，即使公式保存的不是维度编码，【成员函数】对应的校验逻辑需要使用【维度】做校验
        if (functionName.equals(RuleFunctionEnum.Member.getName()) && allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())) {
            // The member function is checked by its group's dimensions in addition to, not instead
            // of, the DIMENSIONLIST check below.
            checkDimGroup(modelCacheHelper, dimViewMap, orderNumberInteger, functionName, allValues);
        }

        String dimNumber = (String)allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // A blank dimension, or one in NoViewDimNums, records no view. Only the first child is
        // then followed. The second dimension and second child are not.
        if (!StringUtils.isBlank(dimNumber) && !View.NoViewDimNums.contains(dimNumber)) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // The scope rule is checked before any view is recorded, so a scope error takes
            // precedence over a cross-view error on the same dimension.
            if (isRuleScopeContainFunctionDim(ruleRangeDimSet, leftDatasetDimSet, functionName, dimNumber)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则使用了%2函数，适用范围%3维度必须指定成员范围。", "RuleErrorInfo_77", "epm-eb-formplugin",
                        orderNumberInteger, functionName, dimension.getName()));
            }
            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
            Long modelId = modelCacheHelper.getModelobj().getId();
            // The map is null when the dimension id has no entry. It is passed on as is to resolve
            // the view number.
            Map<String, Long> viewNumberMap = dimViewNumberMap.get(dimension.getId());
            // The first dimension resolves its view from "allvals_view_number". The second uses
            // "allvals_view_number_2", so the two keys must not be swapped.
            Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId,viewNumberMap);
            if (IDUtils.isNotEmptyLong(viewId)) {
                viewIdSet.add(viewId);
            }
            if (viewIdSet.size() > 1) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76",
                        "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
            }

            // The first child is checked before the second dimension. This order decides which
            // conflict is reported first when several exist. Recursion goes as deep as the formula
            // nesting.
            if(formulaPojo.getChildFormulaPojo() != null){
                checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
            }

            String dimNumber2 = (String)allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            if (!StringUtils.isBlank(dimNumber2) && !View.NoViewDimNums.contains(dimNumber2)) {
                checkChildFormulaPojo2(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo, dimViewNumberMap, functionName, allValues, dimension, modelId,
                        dimNumber2, leftDatasetDimSet);
            } else if (formulaPojo.getChildFormulaPojo2() != null) {
                checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo2(), dimViewNumberMap, leftDatasetDimSet);
            }
        }else{
            if (formulaPojo.getChildFormulaPojo() != null) {
                checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
            }
        }

    }

    // 当函数适用范围是同视图函数，左侧数据集包含函数维度，该函数维度不属于规则适用范围维度集合，则该函数抛错。
    public static boolean isRuleScopeContainFunctionDim(Set<String> ruleRangeDimSet, Set<String> leftDatasetDimSet, String functionName, String dimNumber) {
        // With no scope dimensions or no left-side dataset dimensions, the scope rule is skipped.
        // A row without any scope therefore never raises RuleErrorInfo_77.
        if(CollectionUtils.isEmpty(ruleRangeDimSet) || CollectionUtils.isEmpty(leftDatasetDimSet)){
            return false;
        }
        // The rule fails only when all three conditions hold. The function must be a same-view
        // scope function, the left-side dataset must have the dimension, and the scope must lack
        // it.
        return RuleFunctionEnum.isWithScopeSameViewFunction(functionName) && leftDatasetDimSet.contains(dimNumber) && !ruleRangeDimSet.contains(dimNumber);
    }

    public static void checkChildFormulaPojo2(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger, Set<String> ruleRangeDimSet, FormulaPojo formulaPojo, Map<Long, Map<String, Long>> dimViewNumberMap, String functionName, Map<String, Object> allValues, Dimension dimension, Long modelId, String dimNumber2, Set<String> leftDatasetDimSet) {
        Set<Long> viewIdSet;
        if (isRuleScopeContainFunctionDim(ruleRangeDimSet, leftDatasetDimSet, functionName, dimNumber2)) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则使用了%2函数，适用范围%3维度必须指定成员范围。", "RuleErrorInfo_77", "epm-eb-formplugin",
                    orderNumberInteger, functionName, dimension.getName()));
        }
        // The set is keyed by the second dimension, independent of the first dimension's set.
        viewIdSet = dimViewMap.computeIfAbsent(dimNumber2, k -> Sets.newHashSetWithExpectedSize(16));
        Dimension dimension2 = modelCacheHelper.getDimension(dimNumber2);
        Map<String, Long> viewNumberMap2 = dimViewNumberMap.get(dimension2.getId());
        Long viewId2 = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber2, Collections.emptyMap(), "allvals_view_number_2", modelId,viewNumberMap2);
        if (IDUtils.isNotEmptyLong(viewId2)) {
            viewIdSet.add(viewId2);
        }
        if (viewIdSet.size() > 1) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76",
                    "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
        }
        // The second child is followed only after the second dimension passed its checks.
        if(formulaPojo.getChildFormulaPojo2() != null){
            checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo2(), dimViewNumberMap, leftDatasetDimSet);
        }
    }

    public static void checkDimGroup(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger, String functionName, Map<String, Object> allValues) {
        // 【成员函数】特殊处理，即使公式保存的不是维度编码，【成员函数】对应的校验逻辑需要使用【维度】做校验
        Set<Long> viewIdSet;
        String keyInfo = (String)allValues.get(FunctionItemEnum.DIMGROUP.getKey());
        // The DIMGROUP value must be JSON readable as FormulaMemberPojo with a non-null reference
        // member list. Otherwise the loop below cannot run.
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        for (DimMemberPojo refDimMember : refDimMembers) {
            String dimNumber = refDimMember.getDimNumber();
            // Dimensions without views are skipped, so they can never conflict.
            if (View.NoViewDimNums.contains(dimNumber)) {
                continue;
            }

            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
            // Here the view id is taken directly from the group member, not resolved through a
            // view number map.
            Long viewId = refDimMember.getViewId();
            // Empty ids are not added, so a member without a view never causes a conflict. This
            // pattern is repeated at every add in this class.
            if (IDUtils.isNotEmptyLong(viewId)) {
                viewIdSet.add(viewId);
            }
            if (viewIdSet.size() > 1) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76",
                        "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
            }
        }
    }
}
