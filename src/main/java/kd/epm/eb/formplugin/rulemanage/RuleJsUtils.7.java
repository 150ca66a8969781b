package kd.epm.eb.formplugin.rulemanage;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleJsUtils {
    private static final Log log = LogFactory.getLog(RuleJsUtils.class);

    /**
     * Walks one function node and its children and throws a KDBizException at the first dataset
     * mismatch. Nodes that are null or not of type "function" end the walk on that branch. A null
     * targetDatasetId turns off both target-dataset comparisons, but the unique-dimension check
     * below still runs.
     */
    private static void checkDimGroupDatasetRecursive(IModelCacheHelper modelCache, RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo,
            Long targetDatasetId, Long leftDatasetId, List<Dataset> allDatasets) {
        if(formulaPojo == null || !"function".equals(formulaPojo.getTypeString())){
            return;
        }
        try {
            IRuleFunction function = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formulaPojo);
            String functionName = function.getFunctionName();
            Map<String, Object> allValues = function.getAllVals();
            String dimGroupStr = (String)allValues.get(FunctionItemEnum.DIMGROUP.getKey());
            if (RuleFunctionEnum.Member.getName().equals(functionName)) {
                // 1、科目取数的第一个参数是数据集编号，这里校验数据集是否和和目标数据集一致，不一致，则报错提示
                String memberDatasetNumber = (String)allValues.get(FunctionItemEnum.DATASET.getKey());
                if (StringUtils.isNotBlank(memberDatasetNumber)) {
                    // An unresolved dataset number gives an empty id, which skips the check and
                    // the child walk below.
                    Long memberDatasetId = RuleJsUtils.resolveDatasetIdByNumber(allDatasets, memberDatasetNumber);
                    if (IDUtils.isNotEmptyLong(memberDatasetId)) {
                        if ((targetDatasetId != null) && !targetDatasetId.equals(memberDatasetId)) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("第%1行规则%2函数的数据集与数学函数主维度成员指定的科目成员的数据集不一致，请检查。",
                                            "RuleErrorInfo_99", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojo.getToolEnumKeyString()));
                        }

                        // 校验函数及其子函数维度组合中科目的数据集与函数指定的数据集是否一致
                        checkMemberChildDimGroupDataset(modelCache, ruleManageRowPojo, formulaPojo, memberDatasetId, dimGroupStr);
                    }
                }
            }
            // 2、校验维度组合中的科目成员
            if (StringUtils.isNotBlank(dimGroupStr)) {
                FormulaMemberPojo formulaMemberPojo = (FormulaMemberPojo) JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
                if (CollectionUtils.isNotEmpty(refDimMembers)) {
                    // 维度组合中设置了科目时，校验该科目的数据集与目标数据集一致
                    DimMemberPojo accountDimMemPojo = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
                    if (accountDimMemPojo != null && targetDatasetId != null) {
                        Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMemPojo.getNumber());
                        if (accountMem != null && !targetDatasetId.equals(accountMem.getDatasetId())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则%2函数的维度组合的数据集与数学函数主维度成员指定的科目成员的数据集不一致，请检查。", "RuleErrorInfo_96",
                                    "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojo.getToolEnumKeyString()));
                        }
                    }

                    // 维度组合中的科目属于其他数据集时，该数据集独有的维度必须在维度组合中设置成员，否则提示错误信息
                    Map<String, String> funMemMap = refDimMembers.stream().collect(Collectors.toMap(DimMemberPojo::getDimNumber, DimMemberPojo::getNumber));
                    // The toMap call above throws on a repeated dimension number or a null member
                    // number. That failure lands in the generic catch, so this node is silently
                    // not checked.
                    String account = funMemMap.get(SysDimensionEnum.Account.getNumber());
                    if (StringUtils.isNotBlank(account)) {
                        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, account);
                        // leftDatasetId must be non-null here, or the NPE is swallowed by the
                        // generic catch. This check only applies when the grouped account lives in
                        // a dataset other than the left one.
                        if (member != null && !leftDatasetId.equals(member.getDatasetId())) {
                            Set<String> leftDimSet = modelCache.getDimensionList(leftDatasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            List<Dimension> rightDimList = modelCache.getDimensionList(member.getDatasetId());
                            Set<String> rightDimSet = rightDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            Collection<String> intersectionSet = CollectionUtils.intersection(leftDimSet, rightDimSet);

                            // 右边存在左边没有的维度
                            if(rightDimSet.size() > intersectionSet.size()){
                                Collection<String> extraDimSet = CollectionUtils.subtract(rightDimSet, intersectionSet);
                                Collection<String> unsetDimSet = CollectionUtils.subtract(extraDimSet, funMemMap.keySet());
                                if(CollectionUtils.isNotEmpty(unsetDimSet)){
                                    // The names are sorted so the same missing dimensions always
                                    // give the same message text.
                                    String dimensionString = rightDimList.stream().filter(x -> unsetDimSet.contains(x.getNumber()))
                                            .map(x -> StrUtils.format("{}({})", x.getName(), x.getNumber())).sorted().collect(Collectors.joining(","));
                                    String memberString = StrUtils.format("{}({})", member.getName(), member.getNumber());
                                    throw new KDBizException(ResManager.loadResFormat("第%1行规则右等式%2函数中“%3“成员范围未设置“%4“，请设置。", "RuleErrorInfo_97", "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger(), functionName, memberString, dimensionString));
                                }
                            }
                        }
                    }
                }
            }

            // 3、递归判断子节点函数取数是否符合要求
            checkDimGroupDatasetRecursive(modelCache, ruleManageRowPojo, formulaPojo.getChildFormulaPojo(), targetDatasetId, leftDatasetId, allDatasets);
            checkDimGroupDatasetRecursive(modelCache, ruleManageRowPojo, formulaPojo.getChildFormulaPojo2(), targetDatasetId, leftDatasetId, allDatasets);
            checkDimGroupDatasetRecursive(modelCache, ruleManageRowPojo, formulaPojo.getChildFormulaPojoByAttributeVal(), targetDatasetId, leftDatasetId, allDatasets);
        } catch (KDBizException e) {
            // Business errors are rethrown so the row message reaches the user. Any other failure
            // is only logged, which also skips the recursion into this node's children.
            throw e;
        } catch (Exception e) {
            log.error("checkDimGroupDatasetRecursiveError:", e);
        }
    }

    /**
     * 校验函数及其子函数维度组合中科目的数据集与函数指定的数据集一致
     */
    private static void checkMemberChildDimGroupDataset(IModelCacheHelper modelCache, RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo,
            Long memberDatasetId, String currentDimGroupStr) {
        // 当前维度组合中设置了科目，且科目的数据集与函数指定的数据集不一致则提示错误信息
        if (StringUtils.isNotBlank(currentDimGroupStr)) {
            FormulaMemberPojo dimGroupPojo = (FormulaMemberPojo) JsonUtils.readValue(currentDimGroupStr, FormulaMemberPojo.class);
            DimMemberPojo dimGroupAccountPojo = dimGroupPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            if (dimGroupAccountPojo != null) {
                Member dimGroupAccountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimGroupAccountPojo.getNumber());
                // memberDatasetId is non-empty here because the only caller checks it first.
                // Accounts without a dataset id are not compared.
                if (dimGroupAccountMem != null && IDUtils.isNotEmptyLong(dimGroupAccountMem.getDatasetId()) && !memberDatasetId.equals(dimGroupAccountMem.getDatasetId())) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则%2函数的维度组合的数据集与函数指定的数据集不一致，请检查。", "RuleErrorInfo_100",
                            "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojo.getToolEnumKeyString()));
                }
            }
        }

        // Only the first two child slots are descended here; the attribute-value child is not.
        // Non-business failures are dropped without logging, so that child's subtree goes
        // unchecked.
        FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
        if (childFormulaPojo != null && "function".equals(childFormulaPojo.getTypeString())) {
            try {
                IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
                String childDimGroupStr = (String)childFun.getAllVals().get(FunctionItemEnum.DIMGROUP.getKey());
                checkMemberChildDimGroupDataset(modelCache, ruleManageRowPojo, childFormulaPojo, memberDatasetId, childDimGroupStr);
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
            }
        }

        FormulaPojo childFormulaPojo2 = formulaPojo.getChildFormulaPojo2();
        if (childFormulaPojo2 != null && "function".equals(childFormulaPojo2.getTypeString())) {
            try {
                IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo2);
                String childDimGroupStr = (String)childFun.getAllVals().get(FunctionItemEnum.DIMGROUP.getKey());
                checkMemberChildDimGroupDataset(modelCache, ruleManageRowPojo, childFormulaPojo2, memberDatasetId, childDimGroupStr);
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 为各规则行设置显示视图
     */
    public static void checkDifferentView(ModelPojo modelPojo, IModelCacheHelper modelCacheHelper) {
        // Each row is handled on its own. Null rows and read-only rows keep their current
        // ruleView.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        Long modelIdLong = modelCacheHelper.getModelobj().getId();
        // 查询维度视图映射
        Map<Long, Map<String, Long>> dimViewNumberMap = EpmThreadLocalUtils.getDimViewMapCache(modelIdLong,
                () -> DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong));

        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            //维度Number，视图Id
            Map<String, Set<Long>> dimViewMap = new HashMap<>(16);

            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            // This must run first. The default fill below only adds to dimensions this call has
            // already put in the map with an empty set.
            checkRuleManageRowPojoDifferentView(modelCacheHelper, i, dimViewMap, ruleManageRowPojo, dimViewNumberMap);
            // 如果左右两边数据视图维度明细不存在时，需要往ruleView添加默认视图
            fillDefaultViewForCrossDatasetDims(modelCacheHelper, dimViewMap, ruleManageRowPojo);

            //设置规则维度的显示视图号
            Map<String, String> ruleView = RuleUtils.getRuleViewMap(modelCacheHelper, dimViewMap);
            // An empty result leaves any existing ruleView on the row unchanged.
            if(!ruleView.isEmpty()){
                ruleManageRowPojo.setRuleView(ruleView);
            }
        }
    }

    /**
     * 如果存在某个维度的值为空时，需要为此维度设默认视图
     */
    private static void fillDefaultViewForCrossDatasetDims(IModelCacheHelper modelCache, Map<String, Set<Long>> dimViewMap,
            RuleManageRowPojo ruleManageRowPojo) {
        // Only dimensions whose view set is empty get a default. Dimensions with views are never
        // touched.
        if (dimViewMap == null || dimViewMap.isEmpty()) {
            return;
        }

        // 如果存在值为空时，再取默认视图
        List<String> emptyViewDims = dimViewMap.entrySet().stream().filter(e -> CollectionUtils.isEmpty(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(emptyViewDims)) {
            return;
        }

        String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
        Member leftAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
        // If the left account cannot be resolved, there is no dataset to compare against, so
        // nothing is filled.
        if (leftAccountMember == null) {
            return;
        }
        Set<String> leftDimSet = modelCache.getDimensionMap(leftAccountMember.getDatasetId()).keySet();

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // Scanning starts at index 2, and only "member" entries count. A list of fewer than three
        // entries fills nothing.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }

            String rightAccountNum;
            // When the row's main dimension is Account, the entry's own number is the account.
            // Otherwise the account comes from the non-main members.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                rightAccountNum = formulaPojo.getNumberString();
            } else {
                FormulaMembPojo accountPojo = (FormulaMembPojo) LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
                        item -> item == null ? false : SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                rightAccountNum = accountPojo == null ? null : accountPojo.getNumberString();
            }
            if (StringUtils.isBlank(rightAccountNum)) {
                continue;
            }
            Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountNum);
            // Members in the same dataset as the left account need no defaults.
            if (rightAccountMember == null || leftAccountMember.getDatasetId().equals(rightAccountMember.getDatasetId())) {
                continue;
            }

            // A right dataset without a business model has no default views, so the next member is
            // tried.
            Long rightBusModelId = modelCache.getBusModelByDataSet(rightAccountMember.getDatasetId());
            if (IDUtils.isEmptyLong(rightBusModelId)) {
                continue;
            }

            Map<String, Long> defaultViewMap = modelCache.getViewsByBusModel(rightBusModelId);
            if (defaultViewMap == null || defaultViewMap.isEmpty()) {
                continue;
            }

            for (String dimNum : emptyViewDims) {
                // Dimensions the left dataset also has are left empty. Only dimensions unique to
                // the right dataset, and with a default in the right business model, are filled.
                if (leftDimSet.contains(dimNum) || !defaultViewMap.containsKey(dimNum)) {
                    continue;
                }
                Long defaultViewId = defaultViewMap.get(dimNum);
                if (IDUtils.isNotEmptyLong(defaultViewId)) {
                    // This adds into the set already held in dimViewMap, so that set must be
                    // non-null and mutable.
                    dimViewMap.get(dimNum).add(defaultViewId);
                }
            }

            // Only the first cross-dataset member with a non-empty default view map is used, even
            // if it filled no dimension. Later members are not consulted.
            return;
        }
    }
}
