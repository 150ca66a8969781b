package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Sets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleJsUtils {


    /**
     *  判断规则是否缺少视图、需要升级；需要时调用升级服务
     *
     * @param modelPojo
     * @return true 需要升级
     */
    public static boolean checkRuleViewNeedUpgrade(ModelPojo modelPojo) {

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        boolean needUpdateRule = false;

        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return needUpdateRule;
        }

        // The model is taken from the first row, so all rows are treated as belonging to that
        // model.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // The dimension view table is loaded once for the model. It maps dimension id to a map
        // from view number to view id, and is reused by every nested function check.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong);

        for (int i = 0, size = ruleManageRowPojoList.size(); i < size; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);

            // A missing or non-positive order number is replaced by the row's 1-based position and
            // written back into the row. For example, a third row with order 0 becomes 3. Only
            // rows reached before the scan stops are changed.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();

            String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
            String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();
            Long mainView = IDUtils.toLong(mainDimViewIdStr);

            // 使用视图的维度 才校验是否填了视图
            if (dimHasView(dimensionNumberStr) && IDUtils.isEmptyLong(mainView)) {
                needUpdateRule = true;
                break;
            }

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }

                    String dimNumberStr = ruleRangePojo.getNumberString();

                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());

                        // 使用视图的维度 才校验是否填了视图
                        if (dimHasView(dimNumberStr) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            // This ends only the member loop for this range. The flag stays true
                            // and later checks cannot reset it. The upgrade call still happens
                            // once after the scan.
                            break;
                        }
                    }

                }
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // 校验成员公式和函数公式的视图
            for (int j = 2; j < formulaPojoList.size(); j++) {
                FormulaPojo formulaPojo = formulaPojoList.get(j);

                if ("member".equals(formulaPojo.getTypeString())) {

                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }

                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());

                        // 使用视图的维度 才校验是否填了视图
                        if (dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            break;
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    String functionName = formulaPojo.getToolEnumKeyString();

                    boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionP.getName().equals(functionName);

                    if (hasAccount) {

                        // For the four account functions, the sub-formula at index 2 holds the
                        // account member whose views are checked. The sub-formula list must have
                        // at least three entries.
                        FormulaPojo accFormulaPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);

                        String mainDimNumber = accFormulaPojo.getMainDimNumber();
                        Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                        // 使用视图的维度 才校验是否填了视图
                        if (dimHasView(mainDimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            break;
                        }

                        List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                String dimNumber = formulaMembPojo.getDimNumber();
                                Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());

                                // 使用视图的维度 才校验是否填了视图
                                if (dimHasView(dimNumber) && IDUtils.isEmptyLong(formulaMemViewId)) {
                                    needUpdateRule = true;
                                    break;
                                }
                            }

                        }

                        // The current flag is passed in and the result written back, so a missing
                        // view found earlier stays recorded. The helper only ever turns false into
                        // true.
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo.getChildFormulaPojo(), needUpdateRule, dimViewMap);

                    } else {

                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo, needUpdateRule, dimViewMap);

                    }
                }
            }
        }

        if (needUpdateRule) {
            // The upgrade service is called at most once per check, only when some dimension that
            // uses views has no view id. It receives the model id and true.
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelIdLong , true});
        }
        return needUpdateRule;
    }

    /**
     * Follows child formulas down to the innermost one and checks only that one. It returns the
     * flag unchanged unless a view id cannot be resolved, and never clears a true flag.
     */
    private static boolean checkChildFunctionViewNeedUpgrade(IModelCacheHelper modelCacheHelper, Integer orderNumberInteger,
            FormulaPojo formulaPojo, boolean needUpdateRule,
            Map<Long, Map<String, Long>> dimViewMap) {

        if (formulaPojo == null) {
            return needUpdateRule;
        }
        if (formulaPojo.getChildFormulaPojo()!= null){
            needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo.getChildFormulaPojo(), needUpdateRule, dimViewMap);
        } else {

            IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper,formulaPojo);
            // CurrMBR carries no view of its own and is not checked.
            if (RuleFunctionEnum.CurrMBR.getName().equals(function.getFunctionName())){
                return needUpdateRule;
            }
            Map<String, Object> allValues = function.getAllVals();

            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());

            if (StringUtils.isBlank(dimNumber)) {
                return needUpdateRule;
            }

            if (View.NoViewDimNums.contains(dimNumber)) {
                // 使用视图的维度 才校验是否填了视图
                return needUpdateRule;
            }

            // A function that has neither a member nor a member range has nothing that needs a
            // view.
            if (!allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey()) && !allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                return needUpdateRule;
            }

            Long modelId = modelCacheHelper.getModelobj().getId();

            Dimension dimension = modelCacheHelper.getDimension(dimNumber);

            Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());

            // The view id is resolved from the function's own values through the view-number key,
            // using this dimension's view-number map.
            Long viewId = RuleFunctionUtils.getDimensionViewId(allValues,
                    dimNumber,
                    Collections.emptyMap(),
                    "allvals_view_number",
                    modelId,
                    viewNumberMap);

            if (IDUtils.isEmptyLong(viewId)){
                needUpdateRule = true;
            }
        }
        return needUpdateRule;
    }

    /**
     * 使用视图的维度
     *
     * @param dimensionNumber
     * @return true 是使用视图的维度
     */
    public static boolean dimHasView(String dimensionNumber) {
        // A blank dimension number counts as having no view, so it never triggers an upgrade.
        if (StringUtils.isBlank(dimensionNumber)) {
            return false;
        }
        return !View.NoViewDimNums.contains(dimensionNumber);
    }

    /**
     * Gathers, for each dimension number, the set of view ids used by this row's formulas, and
     * adds them to dimViewMap. The map is filled in place and shared across calls.
     */
    public static void getRuleManageRowPojoView(IModelCacheHelper modelCacheHelper,
                                                Map<String , Set<Long>> dimViewMap,
                                                RuleManageRowPojo ruleManageRowPojo,
                                                Map<Long, Map<String, Long>> dimViewNumberMap) {
        String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();

        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        // Only range dimensions that actually have members are collected.
        Set<String> ruleRangeDimSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }

                String dimNumberStr = ruleRangePojo.getNumberString();
                ruleRangeDimSet.add(dimNumberStr);
            }
        }

        String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);

        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
        // The dimensions of the left account's dataset. The set is empty when the account member
        // is not found or has no dataset.
        Set<String> leftDatasetDimSet = leftAccountMember != null && IDUtils.isNotEmptyLong(leftAccountMember.getDatasetId()) ? modelCacheHelper.getDimensionMap(leftAccountMember.getDatasetId()).keySet() : Collections.emptySet();

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // 收集成员公式和函数公式中各维度的视图
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);

            if ("member".equals(formulaPojo.getTypeString())) {
                // A member formula's main view is recorded under the row's own dimension number.
                Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                Long memViewId = IDUtils.toLong(formulaPojo.getViewIdString());
                if (IDUtils.isNotEmptyLong(memViewId)) {
                    viewIdSet.add(memViewId);
                }

                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    continue;
                }

                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    String dimNumber = formulaMembPojo.getDimNumber();
                    // An entry is created even when no view id is present, so each dimension used
                    // still appears, possibly with an empty set.
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));

                    Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                }
            } else if ("function".equals(formulaPojo.getTypeString())) {
                String functionName = formulaPojo.getToolEnumKeyString();

                boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionP.getName().equals(functionName);

                if (hasAccount) {

                    FormulaPojo accFormulaPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);

                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    Set<Long> viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }

                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));

                            Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            if (IDUtils.isNotEmptyLong(formulaMemViewId)) {
                                viewIdSet.add(formulaMemViewId);
                            }
                        }
                    }

                    // For the account functions only the child formula is checked further, since
                    // the account part is handled above. Other functions are checked as a whole.
                    // Both start at level 1.
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, 1, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
                } else {
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, 1, ruleRangeDimSet, formulaPojo, dimViewNumberMap, leftDatasetDimSet);
                }
            }
        }
    }

}
