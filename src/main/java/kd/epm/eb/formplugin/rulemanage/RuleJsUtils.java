/*
 * Builds and converts rule-editor row data and validates whole rule models before they are used.
 * Row construction fills a RuleManageRowPojo from the model cache and the business model: default
 * ranges, execute ranges and dimensions for non-leaf storage. Formula items move between the
 * editor form (FormulaPojo), the stored member form (FormulaMemberPojo) and function objects
 * (IRuleFunction) through converter classes loaded by name. The check passes walk each editable
 * row of a ModelPojo, resolve the left account's dataset and scan the right-hand items, most of
 * them from index 2 on. They throw KDBizException carrying the 1-based row number when datasets,
 * dimensions or views disagree. Function arguments are read from the converted IRuleFunction's
 * getAllVals map while recursing through the child function slots; checkRuleViewNeedUpgrade
 * reports missing views instead and starts a remote upgrade service.
 */
package kd.epm.eb.formplugin.rulemanage;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BizRuleConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import java.lang.reflect.Method;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.convert.Convert;
import com.alibaba.fastjson.JSON;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.base.JsonUtils;
import java.util.Iterator;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import com.google.common.collect.Sets;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Static helpers that convert between rule editor pojos (FormulaPojo), stored formula members
 * (FormulaMemberPojo) and rule functions; every member and view lookup goes through the given
 * model cache.
 * <p>
 * Static helpers that find the dataset number behind rule formula functions and check that
 * cross-dataset rules cover every dimension the datasets do not share.
 * <p>
 * Editing-time validation for rule rows. Each check throws KDBizException on the first violation
 * and fills in missing row numbers as a side effect.
 * <p>
 * Checks that within a rule row every dimension refers to at most one view. dimViewMap is owned by
 * the caller and filled in place, so views already recorded by earlier calls on the same map count
 * as well. For example, Entity holding {101} followed by a reference to view 202 gives a set of
 * size 2 and throws.
 */
public class RuleJsUtils {
    /**
     * Logger used by the dataset and dimension collectors below, which log a failed function
     * conversion and carry on instead of aborting the whole validation.
     */
    private static final Log log = LogFactory.getLog(RuleJsUtils.class);

    /**
     * 获取一个空的RuleManageRowPojo对象 也即一条记录 主要包含 业务模型主键值 业务模型名称 当前维度编码
     * 当前维度不是科目维度时添加科目维度范围 当前维度不是度量维度时添加度量维度范围，并带出度量维度中默认的金额成员
     *
     * @param modelIdLong            模型id
     * @param bizCtrlRangeIdLong     业务模型id
     * @param currentDimNumberString 当前维度编码
     * @return 规则信息行对象
     */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long modelIdLong, long bizCtrlRangeIdLong, String currentDimNumberString) {
        // The cache is resolved once from the model id and reused for the Account and Metric
        // dimension lookups and the business-model dimension list further down.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        // Every new row gets a fresh global long id as its string id;
        // checkCurrentRowsRangeHasAccountMember later finds the row inside a ModelPojo by
        // comparing this id.
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        // A newly created row starts disabled and editable; the validation passes only skip rows
        // whose read-only flag is TRUE, so this row will be checked.
        ruleManageRowPojo.setEnableBoolean(false);
        ruleManageRowPojo.setReadOnlyBoolean(false);
        // The range list is attached to the row before it is filled, so the Account and Metric
        // ranges added below reach the row through this same list reference.
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        //当前的模型id
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(modelIdLong));
        //当前业务模型id
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(bizCtrlRangeIdLong));
        // A missing business model is tolerated: the name stays unset and the row is still built.
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(bizCtrlRangeIdLong);
        if (businessModelDynamicObject != null) {
            //业务模型名称
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        //当前维度及选择维度
        ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
        // The selected dimension starts out equal to the row's main dimension.
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());
        //添加科目维度
        if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            //防止当前选择的是科目维度，重复添加
            Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            // Account range entry with the dimension's id, name and number but no members yet,
            // flagged as necessary. For current dimension Entity the list ends up as [Account,
            // Metric]; for current dimension Account only Metric is added.
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(accountDimension.getId().toString());
            ruleRangePojo.setNameString(accountDimension.getName());
            ruleRangePojo.setNumberString(accountDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);
        }
        // Skipped when the row's own dimension is Metric, so that dimension never appears both as
        // the main dimension and as a range.
        if (!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            //添加度量维度
            Dimension metricDimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(metricDimension.getId().toString());
            ruleRangePojo.setNameString(metricDimension.getName());
            ruleRangePojo.setNumberString(metricDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);
            //添加默认的度量成员
            RuleRangMemberPojo monkeyRuleRangMemberPojo = getMetricMonkeyRuleRangMemberPojo(modelCacheHelper, bizCtrlRangeIdLong);
            if (monkeyRuleRangMemberPojo != null) {
                //有值的情况下
                ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
                //金额成员有汇总时，执行范围中全部和非明细不可用
                if (Boolean.TRUE.equals(monkeyRuleRangMemberPojo.getHasAggBoolean())) {
                    // A Money member with aggregation switches the row to the list in which ALL
                    // and NOTLEAF are disabled, leaving only leaf execution selectable.
                    ruleManageRowPojo.setExecuterangePojoList(getAggExecuterangePojoList());
                }
            }
        }
        // Fallback so the execute range list is never empty once this method returns;
        // defaultExecuterangeString below reads from it.
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())) {
            //未设置执行范围时使用默认执行范围
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
        }
        //默认执行范围
        ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
        //公式初始为空
        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));
        //业务模型下除预算期间外的维度，作为维度选择下拉选项
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeIdLong);
        // The dimension dropdown offers every dimension of the business model except BudgetPeriod,
        // each as label = name, value = number.
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream().filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                .map(item -> {
                    OptionPojo optionPojo = new OptionPojo();
                    optionPojo.setLabelString(item.getName());
                    optionPojo.setValueString(item.getNumber());
                    return optionPojo;
                }).collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);
        //设置非明细存储维度 新增时默认为实体和预算期间维度
        handleNotLeafStoreDim(modelCacheHelper, currentDimNumberString, ruleManageRowPojo, "", true);
        // The row is complete apart from formulas, which start as an empty list.
        return ruleManageRowPojo;
    }

    /**
     * 处理非明细所维存储的维度
     *
     * @param modelCacheHelper 模型缓存辅助类
     * @param currentDimNumberString 当前维度
     * @param ruleManageRowPojo 规则信息行对象
     * @param notLeafStoreDimString 非明细所维存储的维度
     * @param addNew 是否是新增的时候调用 新增且未传维度时默认为实体和预算期间维度
     */
    public static void handleNotLeafStoreDim(IModelCacheHelper modelCacheHelper, String currentDimNumberString, RuleManageRowPojo ruleManageRowPojo, String notLeafStoreDimString, boolean addNew) {
        //规则信息行对象为空，直接返回
        if (ruleManageRowPojo == null) {
            // Nothing to fill on a null row; callers get no exception.
            return;
        }
        //可选的维度集合
        List<Dimension> dimensionList;
        //根据该行数据的科目获取数据集
        Long datasetId = getDatasetIdByRuleManageRowPojo(modelCacheHelper, ruleManageRowPojo);
        // getDatasetIdByRuleManageRowPojo returns 0 when no account member can be resolved; the
        // candidates then widen to every dimension of the business model instead of one dataset.
        if (IDUtils.isEmptyLong(datasetId)) {
            //没有数据集时 获取业务模型下的所有维度
            dimensionList = modelCacheHelper.getDimensionListByBusModel(IDUtils.toLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        } else {
            //获取数据集下所有维度
            dimensionList = modelCacheHelper.getDimensionList(datasetId);
        }
        // Display names collected in the same order as the selected dimension numbers.
        List<String> notLeafStoreDimNameList = new ArrayList<>(16);
        //获取维度Map
        Map<String, Dimension> dimensionMap = dimensionList.stream()
                .collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
        //非明细所维存储维度范围
        List<String> notLeafStoreDimStringList;
        // A non-empty JSON list from the caller wins over both defaults; it is read as a plain
        // list of dimension numbers.
        if (StringUtils.isNotEmpty(notLeafStoreDimString)) {
            notLeafStoreDimStringList = SerializationUtils.fromJsonString(notLeafStoreDimString, List.class);
        } else if (addNew) {
            // New rows default to Entity and BudgetPeriod even when those dimensions are absent
            // from the candidate map; missing ones simply get no display name below.
            notLeafStoreDimStringList = Lists.newArrayList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber());
        } else {
            // Editing an existing row without a stored value preselects every candidate dimension
            // except those listed in BizRuleConstant.notInNotLeafStoreDims.
            notLeafStoreDimStringList = new ArrayList<>(dimensionMap.size());
            //遍历所有的维度
            for (Map.Entry<String, Dimension> entry : dimensionMap.entrySet()) {
                // Map keys are dimension numbers, so the list holds numbers, not ids.
                String dimNumber = entry.getKey();
                //排除一些不可能选出来的维度
                if (BizRuleConstant.notInNotLeafStoreDims.contains(dimNumber)) {
                    // Excluded dimensions are never preselected here, though a stored JSON value
                    // may still contain them.
                    continue;
                }
                // Order follows the stream-built map's iteration order, which is not guaranteed to
                // match the model's dimension order.
                notLeafStoreDimStringList.add(dimNumber);
            }
        }
        //去掉当前选择维度
        notLeafStoreDimStringList.remove(currentDimNumberString);
        //设置非明细所维存储维度范围
        ruleManageRowPojo.setNotLeafStoreDimStringList(notLeafStoreDimStringList);
        //设置非明细所维存储维度范围名称
        for (String dimNum : notLeafStoreDimStringList) {
            // A number with no matching dimension (say a stored "Product" on a dataset without
            // Product) stays in the number list but contributes no name, so names and numbers can
            // differ in length.
            Dimension dimension = dimensionMap.get(dimNum);
            if (dimension != null) {
                // Only names of dimensions found in the candidate map are shown.
                notLeafStoreDimNameList.add(dimension.getName());
            }
        }
        // For Entity and BudgetPeriod this gives their two names joined by a comma with no space.
        ruleManageRowPojo.setNotLeafStoreDimListString(StringUtils.join(notLeafStoreDimNameList, ","));
        //设置提示语
        ruleManageRowPojo.setNotLeafStoreDimTips(ResManager.loadKDString("勾选的维度将包含所有选定成员（无论是否明细），未勾选的维度仅包含明细成员。请根据实际需要选择，避免计算范围过大。",
                "RuleManagePlugin2_134", "epm-eb-formplugin"));
    }

    /**
     * 获取规则行中科目成员所属的数据集id 取不到时返回0
     *
     * @param modelCacheHelper  模型缓存辅助类
     * @param ruleManageRowPojo 规则信息行对象
     */
    public static Long getDatasetIdByRuleManageRowPojo(IModelCacheHelper modelCacheHelper, RuleManageRowPojo ruleManageRowPojo) {
        // 0 is the "no dataset" value returned by each early exit below; callers test it with
        // IDUtils.isEmptyLong.
        Long datasetId = 0L;
        //如果这边是空,默认给到0L
        if (ruleManageRowPojo == null) {
            // A null row yields 0 rather than an exception.
            return datasetId;
        }
        // The row's main dimension decides where the account number is read from.
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
        String accDimNum = SysDimensionEnum.Account.getNumber();
        String accountNumber;
        // When the main dimension is Account, the account is the first formula item, the left-hand
        // member; otherwise it is taken from the row's Account range.
        if (accDimNum.equals(dimensionNumberString)) {
            //如果是科目维度，那么则直接使用公式
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // A row with no formula yet has no account, so 0.
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return datasetId;
            }
            //取公式中的第一条作为科目
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            // The number of the first formula item is used as an account number without checking
            // its type.
            accountNumber = firstFormulaPojo.getNumberString();
        } else {
            //从范围中获取科目维度
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            // No ranges at all means no Account range either.
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                return datasetId;
            }
            // Selects the range entry whose dimension number is Account; rows built by
            // getEmptyRuleManageRowPojo have one unless the current dimension is Account.
            RuleRangePojo ruleRangePojo = (RuleRangePojo) LambdaUtils.getTarget(ruleRangePojoList, item -> accDimNum.equals(item.getNumberString()));
            // A row without an Account range yields 0.
            if (ruleRangePojo == null) {
                return datasetId;
            }
            //取第一个科目成员
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            // An Account range with no members selected yet yields 0.
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                return datasetId;
            }
            // Only the first range member decides the dataset;
            // checkCurrentRowsRangeHasAccountMember is the pass that rejects members spread over
            // several datasets.
            RuleRangMemberPojo ruleRangMemberPojo = ruleRangMemberPojoList.get(0);
            // The member's number, not its id, is used for the cache lookup.
            accountNumber = ruleRangMemberPojo.getNumberString();
        }
        //获取科目
        Member member = modelCacheHelper.getMember(accDimNum, null, accountNumber);
        // An account number that no longer exists in the model yields 0 instead of failing.
        if (member == null) {
            return datasetId;
        }
        // The member's own dataset id is the result, which may itself be empty.
        datasetId = member.getDatasetId();
        return datasetId;
    }

    /**
     * Builds a range member for the metric dimension's Money member, looked up in the view that
     * the business model assigns to the metric dimension. Returns null when the cache or business
     * model id is null, the id is 0, the model has no Metric dimension, or that view has no Money
     * member.
     */
    public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeIdLong) {
        //默认取度量维度中的金额成员
        if(modelCacheHelper == null || bizCtrlRangeIdLong == null || bizCtrlRangeIdLong == 0 ){
            return null;
        }
        // The Metric dimension is fetched by its system number; a model without it yields null.
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        if (dimension == null) {
            return null;
        }
        // The view depends on the business model, so the same Money number can resolve to
        // different members under different business models.
        Long viewIdLong = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeIdLong, dimension.getNumber());
        // Lookup by dimension number, view id and PreMetricEnum.Money's name.
        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewIdLong, PreMetricEnum.Money.name());
        // No Money member in that view leaves the caller's range without a default member.
        if (member == null) {
            return null;
        }
        // Id, name, number and show number are copied straight from the cached member.
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        // Scope is fixed to RangeEnum.ONLY and stored three ways: index as a string, enum number
        // and enum name.
        RangeEnum onlyRangeEnum = RangeEnum.ONLY;
        ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
        // The aggregation flag is copied so that getEmptyRuleManageRowPojo can switch to the
        // restricted execute-range list.
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        return ruleRangMemberPojo;
    }

    /**
     * 获取 执行范围中 全部,非明细 不可用 明细 可用的值
     */
    public static List<ExecuterangePojo> getAggExecuterangePojoList() {
        // Starts from RuleUtils' map keyed by LeafFeature names; the ALL and NOTLEAF entries are
        // expected to be present, since they are dereferenced without a null check.
        Map<String, ExecuterangePojo> executerangePojoMap = RuleUtils.getExecuterangePojoMap();
        // Disabling ALL and NOTLEAF leaves LEAF as the selectable entry for aggregated metric
        // members.
        executerangePojoMap.get(LeafFeature.ALL.name()).setDisabledBoolean(true);
        executerangePojoMap.get(LeafFeature.NOTLEAF.name()).setDisabledBoolean(true);
        // The list follows the map's iteration order.
        return new ArrayList<>(executerangePojoMap.values());
    }

    /**
     * 获取一个等号的formulaPojo
     */
    public static FormulaPojo getEqualsFormulaPojo() {
        // The item is typed "text" with value "="; formula lists place it after the left member,
        // which is why the scans below start at index 2.
        FormulaPojo equalFormulaPojo = new FormulaPojo();
        equalFormulaPojo.setTypeString("text");
        equalFormulaPojo.setValueString("=");
        return equalFormulaPojo;
    }


    /**
     * 调用前端方法 同时指定前端回调的后端方法
     * @param customControl               自定义控件
     * @param frontMethodNameString       前端方法名称
     * @param endToFrontObject            后端传递到前端的对象
     * @param callbackEndMethodNameString 前端回调的后端方法名称
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString, Object endToFrontObject, String callbackEndMethodNameString) {
        // Delegates with no row key; the front end calls the named back-end method once it is
        // done.
        return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, callbackEndMethodNameString);
    }

    /**
     * 调用前端方法
     *
     * @param customControl         自定义控件
     * @param frontMethodNameString 前端方法名称
     * @param endToFrontObject      后端传递到前端的对象
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString, Object endToFrontObject) {
        // Delegates with neither a row key nor a callback method.
        return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, null);
    }

    /**
     * 调用前端方法 同时设置返回行id
     *
     * @param customControl               自定义控件
     * @param keyString                   返回行id
     * @param frontMethodNameString       前端方法名称
     * @param endToFrontObject            后端传递到前端的对象
     * @param callbackEndMethodNameString 前端回调的后端方法名称
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String keyString, String frontMethodNameString, Object endToFrontObject,
                                          String callbackEndMethodNameString) {
        //更新修改次数
        if ("updateModelPojo".equals(frontMethodNameString) && endToFrontObject instanceof ModelPojo) {
            // For an updateModelPojo push the model's version string is raised by one before
            // sending: "7" becomes "8", and a null version counts as 0, giving "1".
            ModelPojo modelPojo = (ModelPojo) endToFrontObject;
            Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
            if (versionLong == null) {
                versionLong = 0L;
            }
            modelPojo.setVersionString(ObjUtils.getString(versionLong + 1));
            // Every formula item of every row, including sub-formulas, gets a uuid before the
            // model is sent.
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                    // Only items without a uuid are filled, so ids the front end already knows
                    // stay stable.
                    setFormulaPojoUuidString(ruleManageRowPojo.getFormulaPojoList());
                }
            }
        }
        // Each invocation gets its own uuid.
        InvokePojo invokePojo = new InvokePojo();
        invokePojo.setUuidString(StrUtils.getUuidIdWithDataString());
        //返回行id
        invokePojo.setKeyString(keyString);
        invokePojo.setFrontMethodNameString(frontMethodNameString);
        invokePojo.setEndToFrontObject(endToFrontObject);
        invokePojo.setCallbackEndMethodNameString(callbackEndMethodNameString);
        // The whole invocation object becomes the control's data; the same instance is returned to
        // the caller.
        customControl.setData(invokePojo);
        return invokePojo;
    }

    /**
     * 为没有uuid的formulaPojo设置uuid
     * 这边使用递归的方式来设置子公式
     *
     * @param formulaPojoCollection formulaPojo集合
     */
    public static void setFormulaPojoUuidString(Collection<FormulaPojo> formulaPojoCollection) {
        // A null or empty collection is a no-op, which also ends the recursion at leaf items.
        if (CollectionUtils.isEmpty(formulaPojoCollection)) {
            return;
        }
        for (FormulaPojo formulaPojo : formulaPojoCollection) {
            // An item that already has a uuid is skipped together with its sub-formulas; recursion
            // only descends into items that lacked one.
            if (StringUtils.isNotBlank(formulaPojo.getUuidString())) {
                continue;
            }
            // Simple uuid form, as opposed to the dated form used for InvokePojo.
            formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            //递归
            setFormulaPojoUuidString(formulaPojo.getSubFormulaPojoList());
        }
    }

    /**
     * 根据模型id 业务模型id 以及维度编码 获取当前维度在当前业务模型中的视图id
     *
     * @param modelId        模型id
     * @param bizCtrlRangeId 业务模型id
     * @param dimNumber      维度编码
     */
    public static Long getViewId(Long modelId, Long bizCtrlRangeId, String dimNumber) {
        // The service takes the arguments in the order business model id, dimension number, model
        // id, unlike this method's signature.
        return BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNumber, modelId);
    }

    /**
     * 将字符串按字符拆分为静态文本的数据
     *
     * @param valueString 文本
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String valueString) {
        // A blank input returns this empty, modifiable list.
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(valueString)) {
            return formulaPojoList;
        }
        // Splitting on the empty pattern yields one string per char: "a+b" becomes three text
        // items "a", "+" and "b".
        String[] itemStringAray = valueString.split("");
        for (String itemString : itemStringAray) {
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(itemString);
            formulaPojoList.add(formulaPojo);
        }
        return formulaPojoList;
    }

    /**
     * 获取维度的展示 静态文本的数据 增加编码使用
     *
     * @param name       名称
     * @param number     编码
     * @param showNumber 显示编码
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String name, String number, String showNumber) {
        // Unlike the single-argument overload this always returns exactly one item, even for a
        // blank name.
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(name)) {
            // A blank name becomes "", so the item's value is never null.
            name = "";
        }
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("text");
        formulaPojo.setValueString(name);
        // Number and show number are stored as given, null included.
        formulaPojo.setNumberString(number);
        formulaPojo.setShowNumberString(showNumber);
        formulaPojoList.add(formulaPojo);
        return formulaPojoList;
    }

    /**
     * 获取一个Remove的formulaPojo
     */
    public static FormulaPojo getRemoveFormulaPojo() {
        // An "indivisible" item valued "Remove" and styled red.
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("indivisible");
        formulaPojo.setValueString("Remove");
        StylePojo stylePojo = new StylePojo();
        stylePojo.setColorString("red");
        formulaPojo.setStylePojo(stylePojo);
        return formulaPojo;
    }

    /**
     * 获取执行范围 度量成员有汇总时全部和非明细不可用 否则为默认执行范围
     *
     * @param ruleManageRowPojo 规则信息行对象
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo) {
        // Same as passing a null execute range string: the result is derived from the row's metric
        // member.
        return getExecuterangePojoList(ruleManageRowPojo, null);
    }

    /**
     * 获取执行范围
     * 传了明细以外的执行范围时使用默认执行范围
     *
     * @param ruleManageRowPojo  规则信息行对象
     * @param executerangeString 执行范围
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, String executerangeString) {
        // A non-blank string overrides the metric-based choice: LEAF recomputes from the row, any
        // other value such as "ALL" gets the default list.
        if (StringUtils.isNotBlank(executerangeString)) {
            if (LeafFeature.LEAF.name().equals(executerangeString)) {
                // Recursion with a null string, which takes the metric-member path below.
                return getExecuterangePojoList(ruleManageRowPojo);
            }
            // The default list is returned for every non-LEAF value, whatever the metric member.
            return RuleUtils.getExecuterangePojoList();
        }

        //获取当前行的度量维度成员
        String metricDimMemberNumberString = getMetricDimMemberNumberString(ruleManageRowPojo, ruleManageRowPojo.getDimensionNumberString());
        // A row without a metric member (Metric range empty, or a non-member first item) uses the
        // default list.
        if (StringUtils.isBlank(metricDimMemberNumberString)) {
            //没有维度或者没有值，使用默认执行范围
            return RuleUtils.getExecuterangePojoList();
        }
        //判断度量成员是否有汇总
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        String metricDimnumber = SysDimensionEnum.Metric.getNumber();
        // Metric member looked up without a view id.
        Member member = modelCache.getMember(metricDimnumber, null, metricDimMemberNumberString);
        // A member not found in the cache counts as not aggregated and falls through to the
        // default list.
        if (member != null && member.hasAgg()) {
            // Same restricted list as in new-row construction: ALL and NOTLEAF disabled.
            return getAggExecuterangePojoList();
        }
        //默认执行范围
        return RuleUtils.getExecuterangePojoList();
    }

    /**
     * 获取量度成员（成员或维度成员）
     */
    public static String getMetricDimMemberNumberString(RuleManageRowPojo ruleManageRowPojo, String currentDimNumberString){
        // When the row's main dimension is Metric, the metric member is the left-hand formula
        // item; otherwise it is the first member of the row's Metric range.
        if(SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // No formula yet means no metric member.
            if(CollectionUtils.isEmpty(formulaPojoList)){
                return null;
            }
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            // Only a "member" item counts; a first item of another type returns null.
            if(formulaPojo != null && "member".equals(formulaPojo.getTypeString())) {
                return formulaPojo.getNumberString();
            }
            return null;
        } else {
            // Range lookup by the Metric dimension's number.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo == null){
                return null;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            // A Metric range with no members returns null.
            if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
                return null;
            }
            // Only the first range member is used, as in getDatasetIdByRuleManageRowPojo for
            // accounts.
            return ruleRangMemberPojoList.get(0).getNumberString();
        }
    }

    /**
     * Converts a function object to its editor item through the class
     * "kd.epm.eb.formplugin.rulemanage.functionEdit.convert.<shortName>FunctionConvert", created
     * with its no-argument constructor and called through convertToFormulaPojo(IModelCacheHelper,
     * IRuleFunction). Any failure (missing class, reflection error, exception in the converter) is
     * logged and rethrown as KDBizException naming the function.
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {

        // The function's name selects the RuleFunctionEnum constant whose short name builds the
        // converter class name.
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            // For a short name "X" the class loaded is ...functionEdit.convert.XFunctionConvert.
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+ functionEunm.getShortName() + "FunctionConvert");
            // A new converter instance per call; no converter is cached.
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            // Exceptions thrown inside the converter arrive wrapped in InvocationTargetException
            // and end up in the catch below.
            Object returnz = method.invoke(instance,modelCache, ruleFunction);
            return (FormulaPojo)returnz;
        } catch (Exception e) {
            // The cause is only logged; the user-facing exception carries just the localized
            // function name.
            RuleJsUtils.log.error("convertToFormulaPojo:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", new Object[]{functionEunm.getName()}));
        }
    }

    /**
     * Inverse of ruleFunctionToFunctionFormulaPojo: the converter is picked by the item's tool
     * enum key and convertToFunction is invoked. Failures become KDBizException; the collectors
     * below catch Exception and so swallow them, while the view checks let them propagate.
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {

        // The tool enum key stands for the function name here.
        String functionName = formulaPojo.getToolEnumKeyString();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            // Same naming rule as the forward conversion, so both directions need the same
            // converter class.
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+ functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class,FormulaPojo.class);
            // Converter exceptions arrive wrapped in InvocationTargetException.
            Object returnz = method.invoke(instance,modelCache, formulaPojo);
            return (IRuleFunction)returnz;
        } catch (Exception e) {
            // The message names the function; the underlying cause appears only in the log.
            RuleJsUtils.log.error("convertToFunctionError:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", new Object[]{functionEunm.getName()}));
        }
    }



    /**
     * FormulaMemberPojo转为FormulaPojo
     */
    public static FormulaPojo toFormulaPojo(IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        // Builds a "member" item from a stored member combination: the Account entry becomes the
        // main member and every other entry is a non-main member.
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        // A fresh uuid on each conversion, so the same stored combination gives a different uuid
        // each time.
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        // The stored member key is kept, which getMainMemNumberByFormulaAccTable later uses to
        // find the stored row.
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        // The front end calls back showMembRange when this item is opened.
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");
        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
        // Order of refDimMembers is kept for the non-main list; the Account entry can be anywhere.
        for (DimMemberPojo refDimMember : accountMemberPojo.getRefDimMembers()) {
            Long viewId = refDimMember.getViewId();
            String dimNumber = refDimMember.getDimNumber();
            // Each entry is resolved in its own view; the member must exist, since it is
            // dereferenced without a check.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());
            String viewIdStr = IDUtils.toString(viewId);
            // The view number is resolved for every entry, the Account one included.
            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
            //主维度为科目
            if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                // A new global id is drawn each time the Account entry is met.
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()) );
                // Main id, main number, value, number and show number all come from the Account
                // member.
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                accountFormulaPojo.setMainMemberNumberString(member.getNumber());
                accountFormulaPojo.setValueString(member.getName());
                accountFormulaPojo.setNumberString(member.getNumber());
                accountFormulaPojo.setShowNumberString(member.getShowNumber());
                accountFormulaPojo.setViewIdString(viewIdStr);
                accountFormulaPojo.setViewNumberString(viewNumber);
                // The Account entry is not also added to the non-main list.
                continue;
            }
            //其他维度
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            // Non-main entries keep their own dimension, view id and view number.
            formulaMembPojo.setMemberIdString(member.getId().toString());
            formulaMembPojo.setDimNumber(dimNumber);
            formulaMembPojo.setNumberString(member.getNumber());
            formulaMembPojo.setShowNumberString(member.getShowNumber());
            formulaMembPojo.setNameString(member.getName());
            formulaMembPojo.setViewIdString(viewIdStr);
            formulaMembPojo.setViewNumberString(viewNumber);
            // Fills the dimension's display name when the dimension number is set and known to the
            // cache; otherwise the name stays empty.
            LambdaUtils.run(() -> {
                if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) return;
                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                if (dimension == null) return;
                formulaMembPojo.setDimensionNameString(dimension.getName());
            });
            notMainMemberList.add(formulaMembPojo);
        }
        // Set even when empty, so the list is never null on the result.
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        // Typed "member", which the validation passes filter on.
        accountFormulaPojo.setTypeString("member");
        return accountFormulaPojo;
    }

    /**
     * FormulaMemberPojo转为FormulaPojo
     * 用主维度传
     */
    public static FormulaPojo toFormulaPojoByMainDim(IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        // Variant of toFormulaPojo for any main dimension: the main entry is found by id, not by
        // dimension, and value, number and show number join all members with "|".
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        // The first reference entry fixes the main dimension, so refDimMembers must be non-empty
        // with the main dimension first, as toFormulaMemberPojo and toFormulaMemberPojoByMainDim
        // build them.
        String mainDimNumber = refDimMembers.get(0).getDimNumber();
        accountFormulaPojo.setMainDimNumber(mainDimNumber);
        // The main view comes from the stored pojo's main view id, not from the first entry's
        // view.
        Long mainViewId = accountMemberPojo.getMainViewId();
        String viewIdStr = IDUtils.toString(mainViewId);
        accountFormulaPojo.setViewIdString(viewIdStr);
        // View number resolved for the main dimension and main view.
        String mainViewNumber = RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, mainViewId);
        accountFormulaPojo.setViewNumberString(mainViewNumber);

        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
        StringBuilder nameSb = new StringBuilder();
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();
        // Every entry, main or not, is appended to the joined name and number strings in list
        // order.
        for (DimMemberPojo refDimMember : refDimMembers) {
            Long viewId = refDimMember.getViewId();
            String dimNumber = refDimMember.getDimNumber();
            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
            Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());
            // The main entry is the one whose member id equals the stored main member id. If the
            // main member is "Revenue" and the other entry is Entity "E1", the value becomes
            // "Revenue|E1".
            if(accountMemberPojo.getMainDimMemberId().equals(member.getId())){
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()) );
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                accountFormulaPojo.setMainMemberNumberString(member.getNumber());
                // This show number is overwritten by the joined value set below.
                accountFormulaPojo.setShowNumberString(member.getShowNumber());
                nameSb.append(member.getName()).append("|");
                numberSb.append(member.getNumber()).append("|");
                showNumberSb.append(member.getShowNumber()).append("|");
                // The main entry is not added to the non-main list.
                continue;
            }
            FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
            formulaMembPojo.setMemberIdString(member.getId().toString());
            formulaMembPojo.setDimNumber(dimNumber);
            formulaMembPojo.setNumberString(member.getNumber());
            formulaMembPojo.setShowNumberString(member.getShowNumber());
            formulaMembPojo.setNameString(member.getName());
            formulaMembPojo.setViewIdString(IDUtils.toString(viewId));
            formulaMembPojo.setViewNumberString(viewNumber);
            // Non-main members are appended after the main one only if they follow it in the list.
            nameSb.append(member.getName()).append("|");
            numberSb.append(member.getNumber()).append("|");
            showNumberSb.append(member.getShowNumber()).append("|");
            // Dimension display name filled as in toFormulaPojo.
            LambdaUtils.run(() -> {
                if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) return;
                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                if (dimension == null) return;
                formulaMembPojo.setDimensionNameString(dimension.getName());
            });
            notMainMemberList.add(formulaMembPojo);
        }
        // Drops the trailing "|"; at least one member was appended, since get(0) above needed a
        // non-empty list.
        nameSb.setLength(nameSb.length() - 1);
        numberSb.setLength(numberSb.length() - 1);
        showNumberSb.setLength(showNumberSb.length() - 1);
        // Joined strings: for "Revenue" and "E1" the value is "Revenue|E1" and the number is the
        // two numbers joined by "|".
        accountFormulaPojo.setValueString(nameSb.toString());
        accountFormulaPojo.setNumberString(numberSb.toString());
        accountFormulaPojo.setShowNumberString(showNumberSb.toString());
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        // Typed "member" like the output of toFormulaPojo.
        accountFormulaPojo.setTypeString("member");
        return accountFormulaPojo;
    }

    /**
     * FormulaPojo转为FormulaMemberPojo
     */
    public static FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCacheHelper, FormulaPojo accountFormulaPojo){

        // Reverses toFormulaPojo for account-based items: the item's number is the Account main
        // member and each non-main member is resolved by dimension and view number.
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();

        // The model id is needed for the dimension-to-view map below.
        Long modelId = modelCacheHelper.getModelobj().getId();
        DimensionViewServiceHelper.getInstance();
        // The key is carried over so that the stored pojo and editor item stay linked.
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);

        // The item's number is taken as an Account number and looked up without a view; it must
        // exist.
        String mainMemberNumber = accountFormulaPojo.getNumberString();
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, mainMemberNumber);
        // Stored main member id, matched by id in toFormulaPojoByMainDim.
        accountMemberPojo.setMainDimMemberId(accountMember.getId());
        DimMemberPojo accountDimMemberPojo = new DimMemberPojo();
        accountDimMemberPojo.setDimNumber(SysDimensionEnum.Account.getNumber());
        accountDimMemberPojo.setDimShortNumber(SysDimensionEnum.Account.getShortNumber());
        accountDimMemberPojo.setId(accountMember.getId());
        accountDimMemberPojo.setNumber(accountMember.getNumber());
        accountDimMemberPojo.setLongNumber(accountMember.getLongNumber());
        accountDimMemberPojo.setName(accountMember.getName());

        // The Account entry goes first, which is the position toFormulaPojoByMainDim reads the
        // main dimension from.
        refDimMembers.add(accountDimMemberPojo);
        // Map from dimension id to (view number → view id), loaded once per call.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        // The non-main list must be non-null here; it is iterated without a check.
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            String dimNumber = formulaMembPojo.getDimNumber();
            // Each non-main dimension must be known to the cache, since its id is read directly.
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            String viewNumberString = formulaMembPojo.getViewNumberString();
            Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
            // A dimension without views, or an unknown view number, resolves to view id 0: with
            // views {"V1"→202}, "V1" gives 202 and "V9" gives 0.
            Long viewId = viewMap == null ? Long.valueOf(0L) :viewMap.getOrDefault(viewNumberString, 0L);
            // The member is resolved in that view, view 0 included.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, formulaMembPojo.getNumberString());

            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(dimNumber);
            dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            // The resolved view id is stored along with a view number derived again from it.
            dimMemberPojo.setViewId(viewId);
            dimMemberPojo.setViewNumber(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
            // Non-main entries follow the Account entry in their editor order.
            refDimMembers.add(dimMemberPojo);
        }

        return accountMemberPojo;
    }

    /**
     * FormulaPojo转为FormulaMemberPojo
     */
    public static FormulaMemberPojo toFormulaMemberPojoByMainDim(IModelCacheHelper modelCacheHelper, FormulaPojo accountFormulaPojo, Long ruleId){
        // Like toFormulaMemberPojo, but the main dimension, its view and, if needed, the main
        // member number come from the item or from the stored rule table.
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        Long modelId = modelCacheHelper.getModelobj().getId();
        DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
        // The dimension-to-view map is loaded once and used for the main and all non-main entries.
        Map<Long, Map<String, Long>> dimViewMap = instance.queryDimViewMap(modelId);
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);

        String mainDimNumber = accountFormulaPojo.getMainDimNumber();
        // An item without a main dimension is treated as Account-based.
        if(StringUtils.isEmpty(mainDimNumber)){
            mainDimNumber = SysDimensionEnum.Account.getNumber();
        }
        // The main dimension must exist in the cache, since its id is read directly.
        Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);

        // The main view number is taken from the item's own view number field.
        String viewNumberString = accountFormulaPojo.getViewNumberString();
        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
        // An unknown view number or a dimension without views gives main view id 0.
        Long viewId = (viewMap == null? Long.valueOf(0L) :viewMap.getOrDefault(viewNumberString, 0L));
        accountMemberPojo.setMainViewId(viewId);
        // The view number is stored as given, not re-derived from the id.
        accountMemberPojo.setMainViewNumber(viewNumberString);

        // Newer items carry the main member number directly; only when it is missing is the stored
        // table consulted.
        String mainMemNumber = accountFormulaPojo.getMainMemberNumberString();
        if(StringUtils.isEmpty(mainMemNumber)){
            // Fallback reads the stored dimension combination for this rule id and member key.
            mainMemNumber = getMainMemNumberByFormulaAccTable(accountFormulaPojo, ruleId, mainDimNumber);
            if(StringUtils.isEmpty(mainMemNumber)){
                // With no main member found in either place, conversion stops and asks the user to
                // upgrade the rule in the rule list.
                throw new KDBizException(ResManager.loadKDString("函数无维度组合主成员，请先在规则列表升级旧规则。", "RuleJsUtils_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        // The main member is resolved in the main view and must exist.
        Member mainMember = modelCacheHelper.getMember(mainDimNumber, viewId, mainMemNumber);
        accountMemberPojo.setMainDimMemberId(mainMember.getId());
        DimMemberPojo mainDimMemberPojo = new DimMemberPojo();
        mainDimMemberPojo.setDimNumber(mainDimNumber);
        mainDimMemberPojo.setDimShortNumber(dimension.getShortNumber());
        mainDimMemberPojo.setId(mainMember.getId());
        mainDimMemberPojo.setNumber(mainMember.getNumber());
        mainDimMemberPojo.setLongNumber(mainMember.getLongNumber());
        mainDimMemberPojo.setName(mainMember.getName());
        mainDimMemberPojo.setViewId(viewId);
        mainDimMemberPojo.setViewNumber(viewNumberString);

        // The main entry goes first, so toFormulaPojoByMainDim reads its dimension as the main
        // one.
        refDimMembers.add(mainDimMemberPojo);
        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        // Non-main members are resolved exactly as in toFormulaMemberPojo.
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            String viewNumberStrNotMain = formulaMembPojo.getViewNumberString();
            String dimNumber = formulaMembPojo.getDimNumber();
            Dimension _dimension = modelCacheHelper.getDimension(dimNumber);
            Map<String, Long> _viewMap = dimViewMap.get(_dimension.getId());
            Long viewIdNotMain = (_viewMap == null? Long.valueOf(0L) : _viewMap.getOrDefault(viewNumberStrNotMain, 0L));
            Member member = modelCacheHelper.getMember(dimNumber, viewIdNotMain, formulaMembPojo.getNumberString());

            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(dimNumber);
            dimMemberPojo.setDimShortNumber(_dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            dimMemberPojo.setViewId(viewIdNotMain);
            dimMemberPojo.setViewNumber(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewIdNotMain));
            refDimMembers.add(dimMemberPojo);
        }

        return accountMemberPojo;
    }

    /**
     * Returns "" when nothing is found: no stored row, an empty stored value, or no entry for the
     * main dimension.
     */
    public static String getMainMemNumberByFormulaAccTable(FormulaPojo accountFormulaPojo, Long ruleId, String mainDimNumber){
        String mainMemNumber = "";
        String dimensionJsonFix = "";
        // Selects the stored dimension combination for one rule id and member key.
        final SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fdimenstionjsonfix from t_eb_bizruleformulaacc where");
        // Both values are bound as parameters, not concatenated into the SQL.
        sqlBuilder.append("fruleid = ? and fmemberkey = ?",ruleId, accountFormulaPojo.getKeyString());
        try(DataSet ds = DB.queryDataSet("queryDimensionJsonFix", DBRoute.of("epm"),
                sqlBuilder)){
            // Only the first returned row is read; further rows are ignored.
            if(ds != null && ds.hasNext()){
                final Row next = ds.next();
                dimensionJsonFix = next.getString("fdimenstionjsonfix");
            }
        }

        if(StringUtils.isNotEmpty(dimensionJsonFix)){
            RuleRelationService ruleRelationService = RuleRelationService.getInstance();
            // Text that does not start with "[{" is first passed through
            // RuleRelationService.changeStr before parsing as a JSON array.
            if(!dimensionJsonFix.startsWith("[{")){
                dimensionJsonFix = ruleRelationService.changeStr(dimensionJsonFix);
            }
            // Each array entry becomes a FormulaMemberDto with at least a dimension number and a
            // member number.
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJsonFix, FormulaMemberDto.class);
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // The first entry of the main dimension wins; every entry's dimension number must
                // be non-null.
                if(formulaMemberDto.getDimNumber().equals(mainDimNumber)){
                    mainMemNumber = formulaMemberDto.getNumber();
                    break;
                }
            }
        }
        // "" rather than null, so callers test with isEmpty.
        return mainMemNumber;
    }

    /**
     * Returns the id of the first member in the row's Account range, but only when every member of
     * that range belongs to the same dataset. Members A and B in dataset 1 give A's id, A in 1 and
     * C in 2 give null; no Account range or no members also give null.
     */
    public static Long getLeftAccountId(RuleManageRowPojo currentRowPojo, IModelCacheHelper iModelCacheHelper) {
        // Null range entries are skipped by the predicate.
        RuleRangePojo ruleRangePojo = LambdaUtils
                .getTarget(currentRowPojo.getRuleRangePojoList(),
                        item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        if (ruleRangePojo == null) {
            return null;
        }

        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }

        // Both stay null until the first member has been read.
        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {

            // Each range member must resolve in the cache, since its dataset id is read without a
            // null check.
            Member accountMember = iModelCacheHelper.getMember(
                    SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());

            Long itemDatasetIdLong = accountMember.getDatasetId();
            // The first member fixes the dataset and the returned id.
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else {
                if (!datasetIdLong.equals(itemDatasetIdLong)) {
                    // The first member from another dataset ends the method with null instead of
                    // an error.
                    return null;
                }
            }

        }
        // Id of the first range member, not the last.
        return accountMemberIdLong;
    }

    /**
     * 该方法校验的是当前这一行的“适用范围”的所有科目成员 是否 属于同一个数据集。
     */
    public static Long checkCurrentRowsRangeHasAccountMember(ModelPojo modelPojo, RuleManageRowPojo currentRowPojo, IModelCacheHelper modelCacheHelper) {

        // 0-based position of the row inside the model, found by comparing row ids.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(modelPojo.getRuleManageRowPojoList(),
                item -> item != null && currentRowPojo != null && currentRowPojo.getIdString().equals(item.getIdString()));

        // A row not present in the model (or a null row) gives null without any check.
        if (targetIndexInteger == null) {
            return null;
        }
        // 1-based number used in the messages: index 0 reports "row 1".
        Integer orderNumberInteger = targetIndexInteger + 1;

        RuleRangePojo ruleRangePojo = LambdaUtils
                .getTarget(currentRowPojo.getRuleRangePojoList(),
                        item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        // A missing Account range or an Account range without members is an error here, unlike
        // getLeftAccountId which returns null.
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。",
                    "RuleErrorInfo_37",  "epm-eb-formplugin", orderNumberInteger));
        }

        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        // Same dataset comparison as getLeftAccountId, but a mismatch throws.
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {

            Member accountMember = modelCacheHelper.getMember(
                    SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());

            // Each member must resolve in the cache.
            Long itemDatasetIdLong = accountMember.getDatasetId();
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else {
                if (!datasetIdLong.equals(itemDatasetIdLong)) {
                    // The first member from another dataset triggers the error; later members are
                    // not checked.
                    throw new KDBizException(ResManager.loadResFormat("请检查第%1行规则适用范围中的所有科目成员是否属于同一个数据集。",
                            "RuleErrorInfo_38","epm-eb-formplugin", orderNumberInteger));
                }
            }

        }

        // Id of the first Account member once all share one dataset.
        return accountMemberIdLong;
    }

    /**
     * Checks, row by row, that the left member's dataset and each right-hand member's dataset
     * together cover every dimension. A dimension that only the right dataset has must be named on
     * the right member or set by an attached relation function; a dimension only the left dataset
     * has must have range members on the row or be set by a relation function. When the right
     * member names no account, the dataset of the relation function after it is used instead.
     */
    public static void checkScopeOfMember(ModelPojo modelPojo, IModelCacheHelper modelCache) {

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // All datasets are loaded once per call and reused for each number-to-id lookup.
        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {

            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);

            // Null rows and read-only rows are neither numbered nor checked.
            if (ruleManageRowPojo != null && !Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                // 序号缺失时按行位置补齐
                if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                    // The row number is filled in place on the row, so later passes see the same
                    // number.
                    ruleManageRowPojo.setOrderNumberInteger(i + 1);
                }

                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

                // Two or fewer items means only the left member and "=", nothing to check.
                if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                    continue;
                }

                // 该行的左侧科目成员相关的维度
                String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);

                // The left account must resolve, since its dataset id is read directly.
                Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
                Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(mainAccountMember.getDatasetId());
                Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
                // Account is excluded on both sides, so only the other dimensions are compared.
                dimensionMap.forEach((k, v) -> {
                    if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                        leftDimensionMap.put(k, v);
                    }
                });
                Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
                // The left dataset id is compared with each right-hand dataset below.
                Long leftMemberDatasetIdLong = mainAccountMember.getDatasetId();

                // Items from index 2 on form the right-hand side.
                for (int j = 2; j < formulaPojoList.size(); j++) {
                    FormulaPojo formulaPojo = formulaPojoList.get(j);

                    // YearValue functions are checked like members, using the account inside their
                    // arguments.
                    boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                            && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());

                    // Text, operators and all other functions are skipped by this pass.
                    if (!"member".equals(formulaPojo.getTypeString()) && !yearValueFunc) {
                        continue;
                    }

                    // The right account is the item's own number when the row's main dimension is
                    // Account, otherwise the Account entry among its non-main members, or null.
                    String rightAccountMemberNumberString = LambdaUtils.get(() -> {

                        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                            return formulaPojo.getNumberString();
                        }

                        // Null non-main entries are skipped.
                        FormulaMembPojo accountFormulaMembPojo = LambdaUtils
                                .getTarget(formulaPojo.getNotMainMemberList(),
                                        item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                        if (accountFormulaMembPojo == null) {
                            return null;
                        }
                        return accountFormulaMembPojo.getNumberString();

                    });

                    if(yearValueFunc){
                        // YearValue keeps its account in its third sub-formula; the list must have
                        // at least three entries.
                        FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                        //如果左侧维度也是科目，则mainMemberString就是对应的科目ID
                        if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                            // Looked up by the stored main member id; if it is not found, the
                            // value from the step above is kept.
                            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                                    null, IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
                            if(member != null){
                                rightAccountMemberNumberString = member.getNumber();
                            }
                        }else{
                            //如果左侧维度不是科目，那么应该获取右侧的全维度表达式
                            List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                            // The first Account entry among the argument's non-main members wins;
                            // with none, the earlier value is kept.
                            for(FormulaMembPojo formulaMembPojo : notMainMemberList){
                                if(SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())){
                                    rightAccountMemberNumberString = formulaMembPojo.getNumberString();
                                    break;
                                }
                            }
                        }
                    }

                    //右式未指定科目成员时，按关系函数所在的数据集校验
                    if (StringUtils.isBlank(rightAccountMemberNumberString)) {
                        // Looks for a relation function placed right after this item, as in member
                        // "," function.
                        String relationDatasetNumber = findRelationFunctionDatasetNumber(modelCache,
                                formulaPojo, formulaPojoList, j);
                        if (StringUtils.isNotBlank(relationDatasetNumber)) {
                            // An unknown dataset number gives null and skips the cross-dataset
                            // check.
                            Long relationDatasetId = resolveDatasetIdByNumber(allDatasets, relationDatasetNumber);
                            // Only a relation dataset different from the left one needs the full
                            // coverage check.
                            if (relationDatasetId != null && !leftMemberDatasetIdLong.equals(relationDatasetId)) {
                                doCheckScopeOfMemberCrossDataset(modelCache, ruleManageRowPojo,
                                        formulaPojo, formulaPojoList, j,
                                        leftDimensionNumberStringSet, leftDimensionMap,
                                        leftMemberDatasetIdLong, relationDatasetId);
                            }
                        } else {
                            // With no relation dataset, every relation function dimension must at
                            // least exist in the left account's dataset.
                            checkRelationFunDimInDataset(modelCache, ruleManageRowPojo,
                                    formulaPojo, mainAccountMember, formulaPojoList, j);
                        }
                        // Items without a right account never reach the right-dataset checks
                        // below.
                        continue;
                    }

                    Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                            null, rightAccountMemberNumberString);
                    // A right account number missing from the cache is treated like no account:
                    // its relation dimensions are checked against the left dataset.
                    if (rightAccountMember == null) {
                        checkRelationFunDimInDataset(modelCache, ruleManageRowPojo,
                                formulaPojo, mainAccountMember, formulaPojoList, j);
                        continue;
                    }
                    Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();

                    // Relation function dimensions must exist in the right account's dataset.
                    checkRelationFunDimInDataset(modelCache, ruleManageRowPojo,
                            formulaPojo, rightAccountMember, formulaPojoList, j);

                    // Gathers the dimensions set by the item's child functions and by a trailing
                    // relation function.
                    Set<String> collectRelationFunDims = collectRelationFunDims(modelCache, formulaPojo, formulaPojoList, j);
                    // A relation function that already ranges over Account conflicts with a right
                    // member that names its own account.
                    if(collectRelationFunDims.contains(SysDimensionEnum.Account.getNumber())){
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则关系函数已配置成员范围的维度不能在右式再指定成员。",
                                "RuleErrorInfo_98", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }

                    // Same dataset on both sides: dimensions match, so only a relation function
                    // pointing at another dataset can still need checking.
                    if (leftMemberDatasetIdLong.equals(notMainMemberDatasetIdLong)) {
                        String relationDatasetNumber = findRelationFunctionDatasetNumber(modelCache,
                                formulaPojo, formulaPojoList, j);
                        if (StringUtils.isNotBlank(relationDatasetNumber)) {
                            Long relationDatasetId = resolveDatasetIdByNumber(allDatasets, relationDatasetNumber);
                            if (relationDatasetId != null && !leftMemberDatasetIdLong.equals(relationDatasetId)) {
                                doCheckScopeOfMemberCrossDataset(modelCache, ruleManageRowPojo,
                                        formulaPojo, formulaPojoList, j,
                                        leftDimensionNumberStringSet, leftDimensionMap,
                                        leftMemberDatasetIdLong, relationDatasetId);
                            }
                        }
                        continue;
                    }

                    // Right dataset dimensions minus Account, compared with the left set below.
                    Map<String, Dimension> rdimensionMap = modelCache.getDimensionMap(rightAccountMember.getDatasetId());
                    Map<String, Dimension> notMainDimensionMap = new HashMap<>(16);
                    rdimensionMap.forEach((k,v) -> {
                        if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                            notMainDimensionMap.put(k, v);
                        }
                    });
                    Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
                    // Shared non-account dimensions of both datasets.
                    Collection<String> intersectionNumberStringSet = CollectionUtils
                            .intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);

                    //year_value函数不校验右式数据集多出的维度
                    if (!yearValueFunc && notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {

                        // Dimensions only the right dataset has. Left {Entity, Period} and right
                        // {Entity, Period, Product} give {Product}.
                        Collection<String> subtractNumberStringSet = CollectionUtils
                                .subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);

                        // Extra dimensions already given a member on the right item count as
                        // covered.
                        Set<String> coveredDimSet = LambdaUtils.get(() -> {

                            if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
                                return new HashSet<>();
                            }
                            return formulaPojo.getNotMainMemberList().stream()
                                    .filter(notMainFormulaMembPojo -> notMainFormulaMembPojo != null && subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
                                    .map(FormulaMembPojo::getDimNumber)
                                    .collect(Collectors.toSet());
                        });
                        //关系函数中已配置成员范围的维度也算作已覆盖，不需要用户在右式再显式写成员
                        coveredDimSet.addAll(collectRelationFunDims);
                        // What is still uncovered is reported: in the example, Product unless the
                        // right member or a relation function sets it.
                        Collection<String> unsetDimNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, coveredDimSet);
                        if (CollectionUtils.isNotEmpty(unsetDimNumberStringSet)) {
                            // Listed as sorted "name(number)" pairs joined by commas.
                            String dimensionString = notMainDimensionMap.entrySet().stream()
                                    .filter(entry -> unsetDimNumberStringSet.contains(entry.getKey()))
                                    .map(entry -> StrUtils.format("{}({})",
                                            entry.getValue().getName(), entry.getValue().getNumber()))
                                    .sorted()
                                    .collect(Collectors.joining(","));
                            // The right item appears in the message as "value(number)".
                            String formulaPojoString = StrUtils.format("{}({})",
                                    formulaPojo.getValueString(), formulaPojo.getNumberString());
                            throw new KDBizException(
                                    ResManager.loadResFormat("请设置第%1行规则中右等式“%2”的成员范围为“%3”。",
                                            "RuleErrorInfo_54", "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger(),
                                            formulaPojoString,
                                            dimensionString));
                        }
                    }

                    // Left {Entity, Period, Channel} against right {Entity, Period} leaves
                    // Channel, which must then have members in the row's range or be set by a
                    // relation function.
                    if (leftDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {

                        Collection<String> subtractNumberStringSet = CollectionUtils
                                .subtract(leftDimensionNumberStringSet, intersectionNumberStringSet);

                        //行的适用范围中已配置成员的维度
                        Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList()
                                .stream()
                                .filter(item -> item != null
                                        && subtractNumberStringSet.contains(item.getNumberString())
                                        && CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
                                .collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));
                        //关系函数中已配置成员范围的维度也算作已覆盖
                        Set<String> coveredDimSet = new HashSet<>(subtractRuleRangePojoMap.keySet());
                        // Relation function dimensions count as covered here as well.
                        coveredDimSet.addAll(collectRelationFunDims);
                        // Range entries are keyed by dimension number, so each dimension may
                        // appear only once; a duplicate makes Collectors.toMap throw
                        // IllegalStateException.
                        Collection<String> unsetDimensionNumberStringSet = CollectionUtils
                                .subtract(subtractNumberStringSet, coveredDimSet);
                        // Any left-only dimension without range members fails the whole row.
                        if (CollectionUtils.isNotEmpty(unsetDimensionNumberStringSet)) {
                            // Message lists the sorted "name(number)" pairs of left-only
                            // dimensions without range members.
                            String dimensionString = leftDimensionMap.entrySet().stream()
                                    .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                                    .map(entry -> StrUtils.format("{}({})",
                                            entry.getValue().getName(), entry.getValue().getNumber()))
                                    .sorted()
                                    .collect(Collectors.joining(","));

                            // Thrown on the first offending item; later items of the row and later
                            // rows are not checked.
                            throw new KDBizException(
                                    ResManager.loadResFormat("请设置第%1行规则的适用范围为%2。",
                                            "RuleErrorInfo_55", "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger(),
                                            dimensionString));
                        }

                    }
                }
            }
        }
    }

    /**
     * 从关联函数（当前位置后接“,”与函数）中查找数据集编码
     * @param modelCache
     * @param formulaPojo
     * @param formulaPojoList
     * @param i
     * @return
     */
    public static String findRelationFunctionDatasetNumber(IModelCacheHelper modelCache, FormulaPojo formulaPojo,
                                                            List<FormulaPojo> formulaPojoList, int i) {
        // Pattern: item at i, "," text at i+1, function at i+2. In [left, "=", member, ",", Func]
        // with i = 2, items 3 and 4 are examined.
        int i1 = i + 1;//，
        int i2 = i + 2;//function
        // Checking the i+2 bound suffices, since i+1 is smaller; near the list end the result is
        // null.
        if (i1 < formulaPojoList.size() && i2 < formulaPojoList.size()) {
            FormulaPojo formulaPojo1 = formulaPojoList.get(i1);
            FormulaPojo formulaPojo2 = formulaPojoList.get(i2);
            // Any other text at i+1, or a non-function at i+2, means no relation function is
            // attached.
            if (formulaPojo1 != null && "text".equals(formulaPojo1.getTypeString()) && ",".equals(formulaPojo1.getValueString()) &&
                    formulaPojo2 != null && "function".equals(formulaPojo2.getTypeString())) {
                // 关联后接的函数，从中查找数据集编码
                String result = findDatasetNumberFromFunction(modelCache, formulaPojo2);
                // A function without a derivable dataset gives null as well.
                if (StringUtils.isNotBlank(result)) {
                    return result;
                }
            }
        }
        // Null means "no relation dataset", which callers handle separately from a dataset equal
        // to the left one.
        return null;
    }

    /**
     * 将function转函数对象，并从其中提取数据集编码
     * @param modelCache
     * @param funPojo
     * @return
     */
    private static String findDatasetNumberFromFunction(IModelCacheHelper modelCache, FormulaPojo funPojo) {
        // Sources in order: the DATASET argument, the Account entry of a DIMGROUP JSON, the first
        // DIMEMBER for an Account DIMENSIONLIST, the first DIMEMBERRANGE condition, the child
        // functions, then the DIMENSIONLIST2 variants. If conversion or parsing throws, the error
        // is logged and only the sub-formula fallback is tried.
        if (funPojo != null && "function".equals(funPojo.getTypeString())) {
            try {
                // Conversion uses the reflective converter; a failure lands in the outer catch.
                IRuleFunction ruleFunction = functionFormulaPojoToRuleFunction(modelCache, funPojo);//获取函数对应的函数对象
                Map<String, Object> allVals = ruleFunction.getAllVals();//从函数对象中获取函数中内部参数
                // 优先从函数参数中获取数据集编码
                String datasetNumber = (String) allVals.get(FunctionItemEnum.DATASET.getKey());
                // An explicit dataset argument wins over every other source.
                if (StringUtils.isNotBlank(datasetNumber)) {
                    return datasetNumber;
                }
                // 从函数参数中获取数据集,因为 DimGroup 是 JSON 字符串，需要解析
                String dimGroupStr = (String) allVals.get(FunctionItemEnum.DIMGROUP.getKey());
                // DIMGROUP is JSON of a FormulaMemberPojo; only its Account entry is used.
                if (StringUtils.isNotBlank(dimGroupStr)) {
                    FormulaMemberPojo fmp = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                    DimMemberPojo accountPojo = fmp.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
                    if (accountPojo != null) {
                        // The account number is resolved without a view; an unknown one falls
                        // through to the next source.
                        Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountPojo.getNumber());
                        if (mem != null) {
                            // The number, not the id, of the member's dataset is returned.
                            return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                        }
                    }
                }

                //如果参数有指定dimensionlist，即帮助参数在自定义函数级别指定主体维度，并且指定主体维度为科目维度，
                //则dimember参数中的成员一定是指定维度的成员，而不可能是函数级无指定的科目成员
                String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                // The member arguments are read as accounts only when the function's dimension is
                // Account.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    String dimMember = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
                    if (StringUtils.isNotBlank(dimMember)) {
                        // Only the first comma-separated member is used: "A01,A02" looks up "A01".
                        Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMember.split(",")[0]);
                        if (mem != null) {
                            return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                        }
                    }
                    String childIsFun = (String) allVals.get("childIsFun");
                    // A member range is read only when the child is not itself a function
                    // ("childIsFun" not "true").
                    if (!"true".equals(childIsFun)){
                        String dimMemberRange = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                        if (StringUtils.isNotBlank(dimMemberRange)) {
                            try {
                                // The range is a Base64-serialized list of MemberCondition; a
                                // failure to decode is ignored silently.
                                List<MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                    // Only the first condition's member number is resolved.
                                    String memNumber = memberConditionList.get(0).getNumber();
                                    if (StringUtils.isNotBlank(memNumber)) {
                                        Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memNumber);
                                        if (mem != null) {
                                            return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // 从子函数中获取数据集
                    String childResult = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojo());
                    // Child functions are searched depth-first in the order child, child 2,
                    // attribute-value child.
                    if (StringUtils.isNotBlank(childResult)) {
                        return childResult;
                    }
                    childResult = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojo2());
                    if (StringUtils.isNotBlank(childResult)) {
                        return childResult;
                    }
                    childResult = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojoByAttributeVal());
                    if (StringUtils.isNotBlank(childResult)) {
                        return childResult;
                    }
                }
                // The second dimension/member pair is read the same way, governed by
                // "childIsFun2".
                String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber2)) {
                    String childIsFun = (String) allVals.get("childIsFun2");
                    if (!"true".equals(childIsFun)) {
                        // Again only the first comma-separated member.
                        String dimMember2 = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                        if (StringUtils.isNotBlank(dimMember2)) {
                            Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMember2.split(",")[0]);
                            if (mem != null) {
                                return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                            }
                        }
                    }
                    // Only the second child slot is searched for this pair.
                    String childResult2 = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojo2());
                    if (StringUtils.isNotBlank(childResult2)) {
                        return childResult2;
                    }
                }
            } catch (Exception e) {
                // Logged without rethrow; control falls through to the sub-formula fallback.
                log.error("findDatasetNumberFromFunctionError:", e);

            }
            // 从 subFormulaPojoList 中获取科目成员,并获取所属数据集
            return findDatasetNumberFromSubFormulaPojoList(modelCache, funPojo);
        }
        // Null and non-function items give null.
        return null;
    }

    /**
     * 从子公式列表中查找科目成员并返回其所属数据集的编码
     * @param modelCache
     * @param funPojo
     * @return
     */
    private static String findDatasetNumberFromSubFormulaPojoList(IModelCacheHelper modelCache, FormulaPojo funPojo) {
        // Needs at least three sub-formulas, since the third one names the dimension.
        List<FormulaPojo> subList = funPojo.getSubFormulaPojoList();
        if (CollectionUtils.isEmpty(subList) || subList.size() < 3) {
            return null;
        }
        // 第三项为维度，确认是科目维度才查询
        FormulaPojo dimPojo = subList.get(2);
        // The third sub-formula's number must be Account; any other dimension gives null without
        // searching children.
        if (dimPojo == null || !SysDimensionEnum.Account.getNumber().equals(dimPojo.getNumberString())) {
            return null;
        }
        // The first "member" sub-formula whose account resolves to a non-empty dataset decides.
        for (FormulaPojo item : subList) {
            if (item != null && "member".equals(item.getTypeString()) && StringUtils.isNotBlank(item.getNumberString())) {
                String memberNumber = item.getNumberString();
                // Everything from the last dot on is dropped before the lookup: "A.B" is looked up
                // as "A"; a dot at index 0 or no dot keeps the number unchanged.
                int i = memberNumber.lastIndexOf(".");
                if (i > 0) {
                    memberNumber = memberNumber.substring(0, i);
                }
                Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberNumber);
                // Members with an empty dataset id are skipped and the search continues.
                if (mem != null && IDUtils.isNotEmptyLong(mem.getDatasetId())) {
                    return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                }
            }
        }
        //从下级函数中获取
        String childResult = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojo());
        // Then the child functions, in the order child, child 2, attribute-value child.
        if (StringUtils.isNotBlank(childResult)) {
            return childResult;
        }
        childResult = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojo2());
        if (StringUtils.isNotBlank(childResult)) {
            return childResult;
        }
        childResult = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojoByAttributeVal());
        if (StringUtils.isNotBlank(childResult)) {
            return childResult;
        }

        // Null when neither members nor children yield a dataset.
        return null;
    }

    /**
     * Loads every dataset of the model on each call; the list overload lets a caller load them
     * once for many lookups.
     */
    public static Long resolveDatasetIdByNumber(IModelCacheHelper modelCache, String datasetNumber) {
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());//根据模型ID获取模型下所有数据集
        return resolveDatasetIdByNumber(datasets, datasetNumber);
    }

    public static Long resolveDatasetIdByNumber(List<Dataset> datasets, String datasetNumber) {
        // A null list or blank number gives null.
        if(datasets == null || StringUtils.isBlank(datasetNumber))return null;
        for (Dataset ds : datasets) {
            // The first dataset whose number equals the given one exactly (case-sensitive); each
            // dataset number must be non-null.
            if (ds.getNumber().equals(datasetNumber)) {
                return ds.getId();
            }
        }
        // An unknown number gives null, which callers treat as "no dataset".
        return null;
    }

    /**
     * 从FormulaPojo中查找子函数，并从子函数中找到数据集
     * @param modelCache
     * @param formulaPojo
     * @return
     */
    public static String findDatasetNumberFromChildFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo){
        // Null input gives null.
        if (formulaPojo == null) {
            return null;
        }

        // Function items in the sub-formula list are tried first, in list order.
        List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
        if(CollectionUtils.isNotEmpty(subFormulaPojoList)){
            for (FormulaPojo subPojo : subFormulaPojoList) {
                if (subPojo != null && "function".equals(subPojo.getTypeString())) {
                    String result = findDatasetNumberFromFunction(modelCache, subPojo);
                    if (StringUtils.isNotBlank(result)) {
                        return result;
                    }
                }
            }
        }

        // Then only the first child slot; the second and attribute-value slots are not searched
        // here.
        if(formulaPojo.getChildFormulaPojo() != null
                && "function".equals(formulaPojo.getChildFormulaPojo().getTypeString())){
            String result = findDatasetNumberFromFunction(modelCache, formulaPojo.getChildFormulaPojo());
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }
        // Null when no function yields a dataset.
        return null;
    }

    /**
     * Same two coverage rules as the inline check in checkScopeOfMember, but against a right
     * dataset given by id, typically one derived from a relation function. Unlike the inline
     * check, the right-only rule also applies to YearValue items.
     */
    private static void doCheckScopeOfMemberCrossDataset(IModelCacheHelper modelCache,
                                                        RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo, List<FormulaPojo> formulaPojoList,
                                                        int i, Set<String> leftDimensionNumberStringSet, Map<String, Dimension> leftDimensionMap,
                                                        Long leftMemberDatasetIdLong, Long rightDatasetId) {
        // =========跨多个数据集，多个数据集的公共维度（排除科目维度）=========
//        将所有非科目的维度写入此Map中
        Map<String, Dimension> rdimensionMap = modelCache.getDimensionMap(rightDatasetId);//根据右侧数据集ID获取对应的维度表
        Map<String, Dimension> notMainDimensionMap = new HashMap<>(16);
        rdimensionMap.forEach((k, v) -> {
            if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                notMainDimensionMap.put(k, v);
            }
        });
//        左右两个集合求交集，得到右侧数据集中的非科目公共维度
        Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
        // Shared non-account dimensions, the base of both coverage rules.
        Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);
//        验证交集是否是真子集，用两个集合的大小判断
        if (notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
//            求差集，得到右侧数据集中左侧没有的非科目维度
            Collection<String> subtractNumberStringSet = CollectionUtils.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);
//            已经设置过成员范围的维度
            Set<String> coveredDimSet = LambdaUtils.get(() -> {
                // A right item without non-main members covers nothing on its own.
                if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
                    return new HashSet<String>();
                }
                return formulaPojo.getNotMainMemberList().stream()
                        .filter(p -> p != null && subtractNumberStringSet.contains(p.getDimNumber()))
                        .map(FormulaMembPojo::getDimNumber)
                        .collect(Collectors.toSet());
            });
//            添加在关联函数内的，非科目维度
            coveredDimSet.addAll(collectRelationFunDims(modelCache, formulaPojo, formulaPojoList, i));
//          求差集
            Collection<String> unsetDimNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, coveredDimSet);
            // In messages and covered sets, dimensions are identified by number.
            if (CollectionUtils.isNotEmpty(unsetDimNumberStringSet)) {
                String dimensionString = notMainDimensionMap.entrySet().stream()
                        .filter(entry -> unsetDimNumberStringSet.contains(entry.getKey()))
                        .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                        .sorted()
                        .collect(Collectors.joining(","));
                // Right item shown as "value(number)" in the message.
                String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(), formulaPojo.getNumberString());
                throw new KDBizException(
                        ResManager.loadResFormat("请设置第%1行规则中右等式“%2”的成员范围为“%3”。", "RuleErrorInfo_54", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger(),
                                formulaPojoString,
                                dimensionString));
            }
        }
        // =========跨多个数据集，多个数据集的公共维度=========
        if (leftDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
//            左侧集合减去交集，求差集
            Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionNumberStringSet);//不同的成员维度
            // The relation function dimensions are collected a second time for the left-only rule.
            Set<String> relationFunDimSet = collectRelationFunDims(modelCache, formulaPojo, formulaPojoList, i);
//            差集中已设置适用范围的维度
            Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList()//左侧适用范围，map 维度编码 规则范围对象
                    .stream()
                    .filter(item -> item != null && subtractNumberStringSet.contains(item.getNumberString()) && CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
                    .collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));
            // Covered left-only dimensions: those with range members on the row plus those set by
            // relation functions.
            Set<String> coveredDimSet = new HashSet<>(subtractRuleRangePojoMap.keySet());
//                    加上关联函数内的维度
            coveredDimSet.addAll(relationFunDimSet);
//            用差集减去有范围设置的维度
            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, coveredDimSet);
            // Left-only dimensions neither ranged nor set by a relation function fail the row.
            if (CollectionUtils.isNotEmpty(unsetDimensionNumberStringSet)) {
                String dimensionString = leftDimensionMap.entrySet().stream()
                        .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                        .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                        .sorted()
                        .collect(Collectors.joining(","));
                // Same message and code as the inline check, so both paths read alike to the user.
                throw new KDBizException(
                        ResManager.loadResFormat("请设置第%1行规则的适用范围为%2。", "RuleErrorInfo_55", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger(),
                                dimensionString));
            }
        }
    }

    // 从FormulaPojo中查找关联函数，并收集其dimensionlist和dimensionlist2
    public static Set<String> collectRelationFunDims(IModelCacheHelper modelCache, FormulaPojo formulaPojo,
                                                      List<FormulaPojo> formulaPojoList, int i) {
        // Collects DIMENSIONLIST and DIMENSIONLIST2 values from the item's three child slots and
        // from a function following ", " right after it. Each source adds only its own two keys;
        // nested children of those functions are not visited.
        Set<String> dimSet = new HashSet<>(4);
        // Child slots are read whatever the item's type; null slots add nothing.
        collectRelationFunDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo(), dimSet);
        collectRelationFunDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo2(), dimSet);
        collectRelationFunDimsRecursive(modelCache, formulaPojo.getChildFormulaPojoByAttributeVal(), dimSet);
        int i1 = i + 1;
        int i2 = i + 2;
        // Same member "," function pattern as findRelationFunctionDatasetNumber.
        if (i1 < formulaPojoList.size() && i2 < formulaPojoList.size()) {
            FormulaPojo formulaPojo1 = formulaPojoList.get(i1);
            FormulaPojo formulaPojo2 = formulaPojoList.get(i2);
            if (formulaPojo1 != null && "text".equals(formulaPojo1.getTypeString()) && ",".equals(formulaPojo1.getValueString()) &&
                    formulaPojo2 != null && "function".equals(formulaPojo2.getTypeString())) {
                collectRelationFunDimsRecursive(modelCache, formulaPojo2, dimSet);
            }
        }
        // Blank dimension values are left out, so the set holds only real dimension numbers.
        return dimSet;
    }

    private static void collectRelationFunDimsRecursive(IModelCacheHelper modelCache, FormulaPojo childFormulaPojo, Set<String> dimSet) {
        // Only function items are converted; anything else adds nothing.
        if (childFormulaPojo == null || !"function".equals(childFormulaPojo.getTypeString())) {
            return;
        }
        try {
            // Conversion failures, KDBizException included, land in the catch and leave the set as
            // it was.
            IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
            Map<String, Object> allVals = childFun.getAllVals();
            // dimensionlist
            String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (StringUtils.isNotBlank(dimNumber)) {
                // First dimension of the function, if set.
                dimSet.add(dimNumber);
            }
            // dimensionlist2
            String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            if (StringUtils.isNotBlank(dimNumber2)) {
                // Second dimension of the function, if set.
                dimSet.add(dimNumber2);
            }
        } catch (Exception e) {
            // Logged and swallowed, so one unreadable function does not stop the whole validation.
            log.error("collectRelationFunDimsRecursiveError:", e);

        }
    }

    
    // 校验子函数及关联函数的维度是否在科目所属数据集中
    private static void checkRelationFunDimInDataset(IModelCacheHelper modelCache, RuleManageRowPojo ruleManageRowPojo,
                                                     FormulaPojo formulaPojo, Member accountMember,
                                                     List<FormulaPojo> formulaPojoList, int i) {
        // account member所属数据集的所有维度
        Set<String> datasetDimSet = modelCache.getDimensionMap(accountMember.getDatasetId()).keySet();
        // 依次判断各子函数
        FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
        // Each non-null child slot is checked with its nested children; the first dimension
        // outside the dataset throws.
        if (childFormulaPojo != null) {
            collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, childFormulaPojo, datasetDimSet, accountMember);
        }
        FormulaPojo childFormulaPojo2 = formulaPojo.getChildFormulaPojo2();
        if (childFormulaPojo2 != null) {
            collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, childFormulaPojo2, datasetDimSet, accountMember);
        }
        FormulaPojo childFormulaPojo3 = formulaPojo.getChildFormulaPojoByAttributeVal();
        if (childFormulaPojo3 != null) {
            collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, childFormulaPojo3, datasetDimSet, accountMember);
        }
        // 关联后面的函数，按逗号分隔
        int i1 = i + 1;
        int i2 = i + 2;
        // A relation function after ", " is checked the same way.
        if (i1 < formulaPojoList.size() && i2 < formulaPojoList.size()) {
            FormulaPojo formulaPojo1 = formulaPojoList.get(i1);
            FormulaPojo formulaPojo2 = formulaPojoList.get(i2);
            if (formulaPojo1 != null && "text".equals(formulaPojo1.getTypeString()) && ",".equals(formulaPojo1.getValueString()) &&
                    formulaPojo2 != null && "function".equals(formulaPojo2.getTypeString())) {
                // Checked against the same dataset dimensions as the item's own children.
                collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, formulaPojo2, datasetDimSet, accountMember);
            }
        }
    }
    /**
     * Throws when a function's DIMENSIONLIST or DIMENSIONLIST2 is not a dimension of the given
     * dataset, then repeats for the function's three nested child slots. With dataset dimensions
     * {Account, Entity, Period} and DIMENSIONLIST Product, the error names Product. Conversion
     * failures are logged and end this branch; KDBizException is rethrown.
     */
    private static void collectAndCheckRelationFunDim(IModelCacheHelper modelCache, RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo, FormulaPojo childFormulaPojo, Set<String> rightDatasetDimSet, Member rightAccountMember){
        try {
            // Unlike collectRelationFunDimsRecursive, this converts child functions whatever their
            // type string.
            IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
            Map<String, Object> allValues = childFun.getAllVals();
            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            String dimNumber2 = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            // Blank dimension values are never flagged.
            boolean dimNum1Check = StringUtils.isNotBlank(dimNumber) && !rightDatasetDimSet.contains(dimNumber);
            boolean dimNum2Check = StringUtils.isNotBlank(dimNumber2) && !rightDatasetDimSet.contains(dimNumber2);
            if(dimNum1Check || dimNum2Check){
                // When both dimensions fail, the message names the second one.
                String tempDimNum = dimNumber;
                if(dimNum2Check){
                    tempDimNum = dimNumber2;
                }
                Dimension dimension = modelCache.getDimension(tempDimNum);
                // Falls back to the bare number when the dimension is unknown to the cache.
                String dimName = dimension != null ? dimension.getName() : tempDimNum;
                // The outer item appears as "value(number)" in the message, not the child
                // function.
                String formulaPojoString = StrUtils.format("{}({})",formulaPojo.getValueString(),formulaPojo.getNumberString());
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1行规则中右等式%2的关系函数引用的维度%3(%4)不在科目成员所属数据集中，请检查。",
                        "RuleErrorInfo_94",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(),formulaPojoString,dimName,tempDimNum));
            }
            // Nested children are checked in the order child, child 2, attribute-value child.
            FormulaPojo nestedChild = childFormulaPojo.getChildFormulaPojo();
            if(nestedChild != null){
                collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, nestedChild, rightDatasetDimSet, rightAccountMember);
            }
            FormulaPojo nestedChild2 = childFormulaPojo.getChildFormulaPojo2();
            if(nestedChild2 != null){
                collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, nestedChild2, rightDatasetDimSet, rightAccountMember);
            }
            FormulaPojo nestedChild3 = childFormulaPojo.getChildFormulaPojoByAttributeVal();
            if(nestedChild3 != null){
                collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, nestedChild3, rightDatasetDimSet, rightAccountMember);
            }
        } catch (KDBizException e){
            // Business errors must reach the user, so they are rethrown before the generic catch.
            throw e;
        } catch (Exception e){
            // Other failures only end the check of this branch; the remaining siblings are still
            // checked by the caller.
            log.error("collectAndCheckRelationFunDimError:",e);
        }
    }

    /**
     * 校验右等式中年初初值函数设置的维度都存在于左式数据集中
     */
    public static void checkYearValueDimContainLeftDataSet(ModelPojo modelPojo){
        // The model id is taken from the first row, so the model must have at least one row with a
        // parsable model id.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Reused across rows; each row overwrites it.
        String leftAccountNumberString = "";
        for(int i = 0; i < ruleManageRowPojoList.size(); i++){
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // Null and read-only rows are skipped and not renumbered.
            if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            // Fills a missing row number in place, as the other passes do.
            if(ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0){
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Rows with at most the left member and "=" have no function to check.
            if(CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2){
                // 右等式中没有函数
                continue;
            }
            // 对于等式2到N进行循环，找出typeString为function且toolEnumKeyString为年初初值的FormulaPojo
            leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            // The left account must resolve; its dataset defines the allowed dimensions.
            Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
            Map<String, Dimension> mainDimensionMap = modelCacheHelper.getDimensionMap(mainAccountMember.getDatasetId());
            // 左式维度 不包含科目维度
            Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
            // Left dataset dimensions except Account.
            mainDimensionMap.forEach((k, v) -> {
                if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                    leftDimensionMap.put(k, v);
                }
            });
            Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
            // Only right-hand items are scanned.
            for(int j = 2; j < formulaPojoList.size(); j++){
                FormulaPojo formulaPojo = formulaPojoList.get(j);
                // Only YearValue functions are checked by this pass.
                boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                        && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
                if(yearValueFunc){
                    String rightAccountMemberNumberString = "";
                    // 取年初初值的第三个参数
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    // With Account as the row's main dimension, the argument's main member id
                    // names the account; an unknown id gives "".
                    if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
                        // "" means no account was found.
                        rightAccountMemberNumberString = member != null ? member.getNumber() : "";
                    } else {
                        // Otherwise the first Account entry among the argument's non-main members;
                        // the list must be non-null here.
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                                rightAccountMemberNumberString = formulaMembPojo.getNumberString();
                                break;
                            }
                        }
                    }
                    // An argument that names an account is handled by the dataset passes; only
                    // account-less arguments are checked here.
                    if(!StringUtils.isBlank(rightAccountMemberNumberString)){
                        // 只在未设置科目成员时校验维度
                        continue;
                    }
                    // Dimensions named by the argument and by its relation function.
                    Set<String> selYVDimNumberSet = new HashSet<>(16);
                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    // An Account main dimension leaves nothing to check.
                    if(SysDimensionEnum.Account.getNumber().equals(mainDimNumber)){
                        continue;
                    }
                    // 收集年初初值中设置的维度，任一不在左式数据集中则提示
                    selYVDimNumberSet.add(mainDimNumber);
                    // Non-main dimensions of the argument join the main one.
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        selYVDimNumberSet.addAll(notMainMemberList.stream().map(FormulaMembPojo::getDimNumber).collect(Collectors.toSet()));
                    }
                    // 后面带的关系函数所引用的维度也需要校验
                    FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
                    // Only the first child function is considered, and its conversion failure
                    // propagates here as KDBizException.
                    if(childFormulaPojo != null){
                        IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
                        Map<String, Object> allValues = childFun.getAllVals();
                        // The function's DIMENSIONLIST is added to the checked set.
                        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        selYVDimNumberSet.add(dimNumber);
                    }
                    // 科目维度无需考虑
                    selYVDimNumberSet.remove(SysDimensionEnum.Account.getNumber());
                    // Account was removed above, so only non-account dimensions are compared.
                    Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, selYVDimNumberSet);
                    // Any dimension outside the left dataset fails: main Product on a left dataset
                    // of {Entity, Period} reports Product.
                    if(selYVDimNumberSet.size() > intersectionNumberStringSet.size()){
                        // 不在左式的维度，中文维度名称 + 维度编码 一起提示
                        Collection<String> subtractNumberStringSet = CollectionUtils.subtract(selYVDimNumberSet, intersectionNumberStringSet);
                        // Dimension objects are fetched only for the offending numbers, for the
                        // message.
                        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(subtractNumberStringSet.toArray(new String[0]));
                        String dimensionString = dimensionMap.entrySet().stream()
                                .filter(entry -> subtractNumberStringSet.contains(entry.getKey()))
                                .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                                .sorted()
                                .collect(Collectors.joining(","));
                        // Only the function's value string is shown, without a number.
                        String formulaPojoString = StrUtils.format("{}", formulaPojo.getValueString());
                        throw new KDBizException(ResManager.loadResFormat(
                                "第%1行规则中右等式“%2”设置了左式数据集不存在的维度“%3”，请检查。",
                                "RuleErrorInfo_69",
                                "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger(),formulaPojoString,dimensionString));
                    }
                }
            }
        }
    }

    /**
     * Rejects a YearValue whose account lies in another dataset than the left account, when the
     * row runs on ALL or NOTLEAF or when any member item uses a non-year budget period variable.
     * Period variables are matched by dimension id and number in the given list.
     */
    public static void checkDifferentDataSetFunc(ModelPojo modelPojo, List<EbPeriodvariable> ebPeriodvariableList, IModelCacheHelper modelCacheHelper){
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // The size is read once; rows cannot be added during the scan.
        int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
        for(int i = 0; i < ruleManageRowPojoListSizeInt; i++){
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // Null and read-only rows are skipped.
            if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
            // Fills a missing row number in place.
            if(orderNumberInteger == null || orderNumberInteger <= 0){
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            // The row's execute range string is parsed into a LeafFeature for the final test.
            LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Two items or fewer means no right-hand side.
            if(CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2){
                // 右等式中没有函数
                continue;
            }
            String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            // The left account must resolve, since its dataset id is read directly.
            Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
            Long leftDatasetId = mainAccountMember.getDatasetId();
            // Formula item key → period variable id for each member item that uses a non-year
            // period variable.
            Map<String, Long> periodOffset = new HashMap<>(16);
            // Set once any YearValue account lies outside the left dataset.
            boolean hasDiffDataSet = false;
            String yearValueName = RuleFunctionEnum.YearValue.getName();
            // Unlike the other passes this loop starts at index 0, so the left member's period
            // variables are recorded too.
            for(FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()){
                String typeString = formulaPojo.getTypeString();
                // Member items only add period variables; they never set the cross-dataset flag.
                if("member".equals(typeString)){
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isNotEmpty(notMainMemberList)){
                        for(FormulaMembPojo formulaMembPojo : notMainMemberList){
                            // Only BudgetPeriod entries that are marked as variables are looked
                            // up.
                            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber())
                                    && formulaMembPojo.isVariable()){
                                // An unknown dimension or a variable not in the list leaves
                                // nothing recorded.
                                LambdaUtils.run(() -> {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if(dimension == null){
                                        return;
                                    }
                                    // 查找期间变量
                                    EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong())
                                            && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                                    if(ebPeriodvariable == null){
                                        return;
                                    }
                                    // 如果是年 则视为非期间偏移
                                    if(EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())){
                                        // Year-group variables do not count as a period offset.
                                        return;
                                    }
                                    // One entry per item key; a second variable in the same item
                                    // overwrites the first.
                                    periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
                                });
                            }
                        }
                    }
                    // Member items need no YearValue handling.
                    continue;
                }
                // Only YearValue functions can set the cross-dataset flag.
                if("function".equals(formulaPojo.getTypeString())
                        && yearValueName.equals(formulaPojo.getToolEnumKeyString())){
                    String rightAccountMemberNumberString = "";
                    // 取年初初值的第三个参数
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    // Account selection mirrors checkYearValueDimContainLeftDataSet: main member
                    // id for Account rows, otherwise the Account entry among the non-main members.
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
                        rightAccountMemberNumberString = member != null ? member.getNumber() : "";
                    } else {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                                rightAccountMemberNumberString = formulaMembPojo.getNumberString();
                                break;
                            }
                        }
                    }
                    // A YearValue without an account cannot cross datasets here.
                    if(StringUtils.isBlank(rightAccountMemberNumberString)){
                        // 未设置科目成员
                        continue;
                    }
                    // 取其中的科目成员
                    Member rightMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountMemberNumberString);
                    // The right account must resolve in the cache.
                    Long rightDatasetId = rightMember.getDatasetId();
                    // IDUtils.equals compares the two dataset ids; the first difference sets the
                    // flag for good.
                    if(!hasDiffDataSet && !IDUtils.equals(leftDatasetId, rightDatasetId)){
                        hasDiffDataSet = true;
                    }
                }
            }
            // A NOTLEAF or ALL row whose YearValue reads another dataset fails with message 70;
            // LEAF rows pass this test.
            if(hasDiffDataSet && (LeafFeature.NOTLEAF == leafFeature || LeafFeature.ALL == leafFeature)){
                // 非明细或全部适用的规则不允许跨数据集
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1行都适用或仅非明细的规则%2函数不允许跨数据集。",
                        "RuleErrorInfo_70",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(),yearValueName));
            }
            // Rule 71 applies to any execute range: with a cross-dataset YearValue and an offset
            // period variable the row fails, even on LEAF.
            if(hasDiffDataSet && !periodOffset.isEmpty()){
                // 包含期间偏移，又不同数据集，提示
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1行期间偏移的规则%2函数不允许跨数据集。",
                        "RuleErrorInfo_71",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(),yearValueName));
            }
        }
    }

	/**
	 * For right-hand members whose account lies in another dataset than the left account, CurrMBR
	 * functions may not use the right dataset's extra dimensions. Members without an account use
	 * the dataset of a following relation function, where any CurrMBR dimension outside the left
	 * dataset is rejected. CurrMBR functions are searched in the member's child slots and in a
	 * function following ", ".
	 */
	public static void checkCrossDatasetCurrMBRDim(ModelPojo modelPojo, IModelCacheHelper modelCache) {
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		// Datasets loaded once for number-to-id lookups.
		List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
		// 校验：左式科目与右式科目不在同一数据集时，CurrMBR 函数不允许使用右式数据集比左式多出的维度
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			// Null and read-only rows are skipped.
			if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 未设置行号时按行序补齐
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				// The row number is written back on the row.
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// No right-hand side, nothing to check.
			if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
				continue;
			}
			// Left account number as extracted by RuleUtils; it must resolve below.
			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
					leftAccountNumberString);
			// 左式科目所在数据集的维度
			Set<String> leftDimSet = modelCache.getDimensionMap(mainAccountMember.getDatasetId()).keySet();

			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				// Only member items are checked; YearValue and other functions are ignored here.
				if (!"member".equals(formulaPojo.getTypeString())) {
					continue;
				}
				// 获取右式成员的科目编码
				String rightAccountMemberNumberString;
				// The right account is the item's number on Account rows, otherwise the Account
				// entry among its non-main members.
				if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
					rightAccountMemberNumberString = formulaPojo.getNumberString();
				} else {
					FormulaMembPojo accountPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
							item -> item != null && SysDimensionEnum.Account.getNumber()
									.equals(item.getDimNumber()));
					rightAccountMemberNumberString = accountPojo != null ? accountPojo.getNumberString() : null;
				}

				// Account-less members are checked against the dataset named by a relation
				// function.
				if (StringUtils.isBlank(rightAccountMemberNumberString)) {
					// 右式成员未指定科目时，按关联函数的数据集校验
					// 校验：CurrMBR 使用的维度不能超出左式数据集的维度
					String relationDatasetNumber = findRelationFunctionDatasetNumber(modelCache, formulaPojo, formulaPojoList, j);
					if (StringUtils.isNotBlank(relationDatasetNumber)) {
						// Resolved from the preloaded dataset list.
						Long relationDatasetId = resolveDatasetIdByNumber(allDatasets, relationDatasetNumber);
						// An empty id or the left dataset itself needs no check.
						if (IDUtils.isNotEmptyLong(relationDatasetId) && !mainAccountMember.getDatasetId().equals(relationDatasetId)) {
							Set<String> rightDimSet2 = modelCache.getDimensionMap(relationDatasetId).keySet();
							// Account is in neither difference set, since it is not excluded from
							// the left set here.
							Collection<String> extraDimSet2 = CollectionUtils.subtract(rightDimSet2, leftDimSet);
							// No extra dimensions on the right means nothing to reject.
							if (CollectionUtils.isNotEmpty(extraDimSet2)) {
								Set<String> currMBRDimSet2 = new HashSet<>(4);
								int commaIndex2 = j + 1;
								int functionIndex2 = j + 2;
								// Same ", function" pattern as the other relation-function
								// lookups.
								if (commaIndex2 < formulaPojoList.size() && functionIndex2 < formulaPojoList.size()) {
									FormulaPojo commaPojo2 = formulaPojoList.get(commaIndex2);
									FormulaPojo functionPojo2 = formulaPojoList.get(functionIndex2);
									if (commaPojo2 != null && "text".equals(commaPojo2.getTypeString())
											&& ",".equals(commaPojo2.getValueString())
											&& functionPojo2 != null && "function".equals(functionPojo2.getTypeString())) {
										collectCurrMBRDimsRecursive(modelCache, functionPojo2, currMBRDimSet2);
									}
								}
								// CurrMBR functions in the member's own child slots are gathered
								// as well.
								collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo(), currMBRDimSet2);
								collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo2(), currMBRDimSet2);
								collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojoByAttributeVal(), currMBRDimSet2);
								// Rejects CurrMBR dimensions missing from the left dataset,
								// including ones the right dataset lacks too; the member branch
								// below only rejects the right dataset's extra ones.
								Collection<String> invalidDims2 = CollectionUtils.subtract(currMBRDimSet2, leftDimSet);
								if (CollectionUtils.isNotEmpty(invalidDims2)) {
									// Shown as "name(number)", or the bare number for an unknown
									// dimension, sorted.
									String dimNames2 = invalidDims2.stream()
											.map(dimNumber -> {
												Dimension dimension = modelCache.getDimension(dimNumber);
												return dimension != null ? dimension.getName() + "(" + dimNumber + ")" : dimNumber;
											})
											.sorted()
											.collect(Collectors.joining(","));
									// Same message code as the member branch.
									throw new KDBizException(ResManager.loadResFormat("第%1行规则跨数据集CurrMBR函数不允许选择右式数据集比左式多出的维度%2，请检查。",
											"RuleErrorInfo_95", "epm-eb-formplugin",
											new Object[]{ruleManageRowPojo.getOrderNumberInteger(), dimNames2}));
								}
							}
						}
					}
					// Account-less members never reach the comparison below.
					continue;
				}

				Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
						rightAccountMemberNumberString);
				// An unknown right account or a right account in the left dataset needs no check.
				if (rightAccountMember == null || mainAccountMember.getDatasetId().equals(rightAccountMember.getDatasetId())) {
					continue;
				}

				// 获取右式数据集比左式多出的维度
				Set<String> rightDimSet = modelCache.getDimensionMap(rightAccountMember.getDatasetId()).keySet();
				// The right dataset's extra dimensions, e.g. right {Account, Entity, Product}
				// minus left {Account, Entity} gives {Product}.
				Collection<String> extraDimSet = CollectionUtils.subtract(rightDimSet, leftDimSet);
				// A right dataset with no extra dimensions cannot break this rule.
				if (CollectionUtils.isEmpty(extraDimSet)) {
					continue;
				}
				// 获取公式中配置的CurrMBR函数中实际使用的维度
				Set<String> currMBRDimSet = new HashSet<>(4);
				// Index of the expected "," and of the function after it.
				int commaIndex = j + 1;
				int functionIndex = j + 2;
				// Both positions must exist in the list.
				if (commaIndex < formulaPojoList.size() && functionIndex < formulaPojoList.size()) {
					FormulaPojo commaPojo = formulaPojoList.get(commaIndex);
					FormulaPojo functionPojo = formulaPojoList.get(functionIndex);
					if (commaPojo != null && "text".equals(commaPojo.getTypeString())
							&& ",".equals(commaPojo.getValueString())
							&& functionPojo != null && "function".equals(functionPojo.getTypeString())) {
						// The relation function and its nested children are searched for CurrMBR.
						collectCurrMBRDimsRecursive(modelCache, functionPojo, currMBRDimSet);
					}
				}
				// 同时收集成员子公式中的 CurrMBR 维度
				collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo(), currMBRDimSet);
				// Second child slot of the member.
				collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo2(), currMBRDimSet);
				collectCurrMBRDimsRecursive(modelCache, formulaPojo.getChildFormulaPojoByAttributeVal(), currMBRDimSet);
				// 使用到的维度与多出的维度存在交集时报错
				Collection<String> invalidDims = CollectionUtils.intersection(currMBRDimSet, extraDimSet);
				// Only the overlap with the extra dimensions is reported: CurrMBR on Product in
				// the example fails, CurrMBR on Entity passes.
				if (CollectionUtils.isNotEmpty(invalidDims)) {
					// Sorted "name(number)" list for the message.
					String dimNames = invalidDims.stream()
							.map(dimNumber -> {
								Dimension dimension = modelCache.getDimension(dimNumber);
								return dimension != null ? dimension.getName() + "(" + dimNumber + ")" : dimNumber;
							})
							.sorted()
							.collect(Collectors.joining(","));
					// The first offending member stops the whole pass.
					throw new KDBizException(ResManager.loadResFormat("第%1行规则跨数据集CurrMBR函数不允许选择右式数据集比左式多出的维度%2，请检查。",
							"RuleErrorInfo_95", "epm-eb-formplugin",
							new Object[]{ruleManageRowPojo.getOrderNumberInteger(), dimNames}));
				}
			}
		}
	}

	/**
	 * Depth-first over the three child slots; the first CurrMBR met on a path records its
	 * DIMENSIONLIST and ends that path. Conversion failures are logged and end only the current
	 * branch.
	 */
	private static void collectCurrMBRDimsRecursive(IModelCacheHelper modelCache, FormulaPojo childFormulaPojo, Set<String> currMBRDimSet) {
		if (childFormulaPojo == null || !"function".equals(childFormulaPojo.getTypeString())) {
			return;
		}
		try {
			// Non-function items were filtered out above; conversion uses the reflective
			// converter.
			IRuleFunction fun = functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
			// Compared by function name from the converted object, not by the item's tool key.
			if (RuleFunctionEnum.CurrMBR.getName().equals(fun.getFunctionName())) {
				String dimNumber = (String) fun.getAllVals().get(FunctionItemEnum.DIMENSIONLIST.getKey());
				if (StringUtils.isNotBlank(dimNumber)) {
					currMBRDimSet.add(dimNumber);
				}
				// CurrMBR 的子节点不再递归
				return;
			}
			// Non-CurrMBR functions pass the search on to their children in the order child, child
			// 2, attribute-value child.
			collectCurrMBRDimsRecursive(modelCache, childFormulaPojo.getChildFormulaPojo(), currMBRDimSet);
			collectCurrMBRDimsRecursive(modelCache, childFormulaPojo.getChildFormulaPojo2(), currMBRDimSet);
			collectCurrMBRDimsRecursive(modelCache, childFormulaPojo.getChildFormulaPojoByAttributeVal(), currMBRDimSet);
		} catch (Exception ex) {
			// Logged only; what was collected so far stays in the set.
			log.error("collectCurrMBRDimsRecursiveError:", ex);
		}
	}

	/**
	 * For each right-hand function that is a relation function or has no tool key, checks datasets
	 * named inside it and its nested functions against the row's range dataset and left dataset,
	 * through checkDimGroupDatasetRecursive.
	 */
	public static void checkDimGroupDataset(ModelPojo modelPojo, IModelCacheHelper modelCache) {
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		// Datasets are loaded once and passed down to each recursive call.
		List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			// Null and read-only rows are skipped.
			if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				continue;
			}
			// 未设置行号时按行序补齐
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				// Row number filled in place.
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// Rows without a right-hand side are skipped.
			if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
				continue;
			}

			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
					leftAccountNumberString);
			// Needed for the dimension-group coverage rule further down.
			Long leftDatasetId = mainAccountMember.getDatasetId();

			// Only right-hand items are checked.
			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				// Members and text are skipped.
				if (!"function".equals(formulaPojo.getTypeString())) {
					continue;
				}
				// 只校验关联函数或未指定工具键的函数
				String toolEnumKey = formulaPojo.getToolEnumKeyString();
				// Functions with a tool key that is not a relation function are skipped entirely,
				// children included.
				if (StringUtils.isNotBlank(toolEnumKey)
						&& !RuleFunctionEnum.isRelationFunction(toolEnumKey)) {
					continue;
				}
				try {
					// Dataset of the row's range for this function, looked up by the item's uuid.
					Long rangeDatasetId = RuleUtils.getRangeDatasetId(formulaPojo.getUuidString(), ruleManageRowPojo);
					// An empty range dataset turns into null, which disables both comparisons
					// against a target dataset.
					Long targetDatasetId = IDUtils.isNotEmptyLong(rangeDatasetId) ? rangeDatasetId : null;
					// Walks the function and its children.
					checkDimGroupDatasetRecursive(modelCache, ruleManageRowPojo, formulaPojo, targetDatasetId, leftDatasetId, allDatasets);
				} catch (KDBizException ex) {
					// 校验异常直接抛出
					throw ex;
				} catch (Exception ex) {
					// Non-business failures are logged and the scan moves to the next item.
					log.error("checkDimGroupDatasetError:", ex);
				}

			}
		}
	}

    /**
     * For one function and its children: a Member function's DATASET must equal the target dataset
     * and its dimension groups must agree with that dataset; a DIMGROUP's account must lie in the
     * target dataset; an account from another dataset than the left one needs a member for each
     * dimension only its dataset has. Conversion and parsing failures are logged and end this
     * branch.
     */
    private static void checkDimGroupDatasetRecursive(IModelCacheHelper modelCache, RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo,
            Long targetDatasetId, Long leftDatasetId, List<Dataset> allDatasets) {
        // Non-function and null nodes end the recursion.
        if(formulaPojo == null || !"function".equals(formulaPojo.getTypeString())){
            return;
        }
        try {
            // Converts to read the name and arguments.
            IRuleFunction function = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formulaPojo);
            String functionName = function.getFunctionName();
            Map<String, Object> allValues = function.getAllVals();
            // DIMGROUP is read for every function, not only Member.
            String dimGroupStr = (String)allValues.get(FunctionItemEnum.DIMGROUP.getKey());
            // Only the Member function carries a dataset argument checked here.
            if (RuleFunctionEnum.Member.getName().equals(functionName)) {
                // 1、科目取数的第一个参数是数据集编号，这里校验数据集是否和和目标数据集一致，不一致，则报错提示
                String memberDatasetNumber = (String)allValues.get(FunctionItemEnum.DATASET.getKey());
                // Without a dataset argument the dataset rules are skipped.
                if (StringUtils.isNotBlank(memberDatasetNumber)) {
                    Long memberDatasetId = RuleJsUtils.resolveDatasetIdByNumber(allDatasets, memberDatasetNumber);
                    // An unknown dataset number gives null and skips both dataset checks.
                    if (IDUtils.isNotEmptyLong(memberDatasetId)) {
                        // With no target dataset, only the nested dimension groups are checked.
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
                // The DIMGROUP JSON becomes a FormulaMemberPojo of dimension/member pairs.
                FormulaMemberPojo formulaMemberPojo = (FormulaMemberPojo) JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
                // An empty group has nothing to check.
                if (CollectionUtils.isNotEmpty(refDimMembers)) {
                    // 维度组合中设置了科目时，校验该科目的数据集与目标数据集一致
                    DimMemberPojo accountDimMemPojo = formulaMemberPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
                    // Without a target dataset, the group account is not compared.
                    if (accountDimMemPojo != null && targetDatasetId != null) {
                        Member accountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountDimMemPojo.getNumber());
                        // An account unknown to the cache is not reported.
                        if (accountMem != null && !targetDatasetId.equals(accountMem.getDatasetId())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则%2函数的维度组合的数据集与数学函数主维度成员指定的科目成员的数据集不一致，请检查。", "RuleErrorInfo_96",
                                    "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojo.getToolEnumKeyString()));
                        }
                    }

                    // 维度组合中的科目属于其他数据集时，该数据集独有的维度必须在维度组合中设置成员，否则提示错误信息
                    Map<String, String> funMemMap = refDimMembers.stream().collect(Collectors.toMap(DimMemberPojo::getDimNumber, DimMemberPojo::getNumber));
                    // The group's pairs are mapped by dimension number; a duplicate dimension or a
                    // null member number makes toMap throw, which the generic catch logs, ending
                    // this node and its children.
                    String account = funMemMap.get(SysDimensionEnum.Account.getNumber());
                    // Without an account in the group the coverage rule does not apply.
                    if (StringUtils.isNotBlank(account)) {
                        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, account);
                        // Only an account from a dataset other than the left one needs coverage;
                        // leftDatasetId must be non-null.
                        if (member != null && !leftDatasetId.equals(member.getDatasetId())) {
                            // Dimension numbers of both datasets.
                            Set<String> leftDimSet = modelCache.getDimensionList(leftDatasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            List<Dimension> rightDimList = modelCache.getDimensionList(member.getDatasetId());
                            Set<String> rightDimSet = rightDimList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            // Shared dimensions of the left and account datasets.
                            Collection<String> intersectionSet = CollectionUtils.intersection(leftDimSet, rightDimSet);

                            // 右边存在左边没有的维度
                            if(rightDimSet.size() > intersectionSet.size()){
                                // Dimensions only the account's dataset has.
                                Collection<String> extraDimSet = CollectionUtils.subtract(rightDimSet, intersectionSet);
                                // Each must appear as a key in the group: right-only {Product,
                                // Channel} with Product in the group leaves {Channel}.
                                Collection<String> unsetDimSet = CollectionUtils.subtract(extraDimSet, funMemMap.keySet());
                                if(CollectionUtils.isNotEmpty(unsetDimSet)){
                                    // Names follow the right dataset's dimension list, formatted
                                    // "name(number)" and sorted.
                                    String dimensionString = rightDimList.stream().filter(x -> unsetDimSet.contains(x.getNumber()))
                                            .map(x -> StrUtils.format("{}({})", x.getName(), x.getNumber())).sorted().collect(Collectors.joining(","));
                                    // The group account appears as "name(number)".
                                    String memberString = StrUtils.format("{}({})", member.getName(), member.getNumber());
                                    // The message shows the converted function name, not the
                                    // item's tool key.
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
            // The three child slots are checked with the same target and left datasets.
            checkDimGroupDatasetRecursive(modelCache, ruleManageRowPojo, formulaPojo.getChildFormulaPojo2(), targetDatasetId, leftDatasetId, allDatasets);
            checkDimGroupDatasetRecursive(modelCache, ruleManageRowPojo, formulaPojo.getChildFormulaPojoByAttributeVal(), targetDatasetId, leftDatasetId, allDatasets);
        } catch (KDBizException e) {
            // Business errors are rethrown for the caller to show.
            throw e;
        } catch (Exception e) {
            // Other errors only end this branch.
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
            // A non-blank dimension group is parsed and its Account entry compared.
            FormulaMemberPojo dimGroupPojo = (FormulaMemberPojo) JsonUtils.readValue(currentDimGroupStr, FormulaMemberPojo.class);
            // Only the Account entry matters for this check.
            DimMemberPojo dimGroupAccountPojo = dimGroupPojo.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            if (dimGroupAccountPojo != null) {
                // The group account is resolved without a view.
                Member dimGroupAccountMem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimGroupAccountPojo.getNumber());
                // An unknown account or one with an empty dataset id is not reported.
                if (dimGroupAccountMem != null && IDUtils.isNotEmptyLong(dimGroupAccountMem.getDatasetId()) && !memberDatasetId.equals(dimGroupAccountMem.getDatasetId())) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则%2函数的维度组合的数据集与函数指定的数据集不一致，请检查。", "RuleErrorInfo_100",
                            "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaPojo.getToolEnumKeyString()));
                }
            }
        }

        // Recursion runs through the first and second child slots only; the attribute-value slot
        // is not visited.
        FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
        if (childFormulaPojo != null && "function".equals(childFormulaPojo.getTypeString())) {
            try {
                // Each child's own DIMGROUP is read and checked against the same dataset.
                IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
                String childDimGroupStr = (String)childFun.getAllVals().get(FunctionItemEnum.DIMGROUP.getKey());
                checkMemberChildDimGroupDataset(modelCache, ruleManageRowPojo, childFormulaPojo, memberDatasetId, childDimGroupStr);
            } catch (KDBizException e) {
                // Mismatches found deeper are rethrown.
                throw e;
            } catch (Exception e) {
            }
        }

        // Second child slot, handled the same way.
        FormulaPojo childFormulaPojo2 = formulaPojo.getChildFormulaPojo2();
        if (childFormulaPojo2 != null && "function".equals(childFormulaPojo2.getTypeString())) {
            try {
                IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo2);
                String childDimGroupStr = (String)childFun.getAllVals().get(FunctionItemEnum.DIMGROUP.getKey());
                // Recursion keeps the Member function's dataset id as the reference all the way
                // down.
                checkMemberChildDimGroupDataset(modelCache, ruleManageRowPojo, childFormulaPojo2, memberDatasetId, childDimGroupStr);
            } catch (KDBizException e) {
                // Other failures in a child are dropped without logging.
                throw e;
            } catch (Exception e) {
            }
        }
    }

    /**
     * 为各规则行设置显示视图
     */
    public static void checkDifferentView(ModelPojo modelPojo, IModelCacheHelper modelCacheHelper) {
        // Each editable row is checked for view conflicts, then given the display view per
        // dimension that RuleUtils derives from the collected views.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // A model without rows has nothing to set.
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }
        // Key for the thread-local cache of the dimension-to-view map below.
        Long modelIdLong = modelCacheHelper.getModelobj().getId();
        // 查询维度视图映射
        Map<Long, Map<String, Long>> dimViewNumberMap = EpmThreadLocalUtils.getDimViewMapCache(modelIdLong,
                () -> DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong));

        // Each row starts with its own dimension-to-views map, so views never carry over between
        // rows.
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            //维度Number，视图Id
            Map<String, Set<Long>> dimViewMap = new HashMap<>(16);

            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // Null and read-only rows are neither checked nor assigned views.
            if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            // Fills the map for this row and throws on the first dimension with two views.
            checkRuleManageRowPojoDifferentView(modelCacheHelper, i, dimViewMap, ruleManageRowPojo, dimViewNumberMap);
            // 如果左右两边数据视图维度明细不存在时，需要往ruleView添加默认视图
            fillDefaultViewForCrossDatasetDims(modelCacheHelper, dimViewMap, ruleManageRowPojo);

            //设置规则维度的显示视图号
            Map<String, String> ruleView = RuleUtils.getRuleViewMap(modelCacheHelper, dimViewMap);
            // An empty result leaves any earlier view map on the row untouched.
            if(!ruleView.isEmpty()){
                // The row keeps one display view number per dimension.
                ruleManageRowPojo.setRuleView(ruleView);
            }
        }
    }

    /**
     * 如果存在某个维度的值为空时，需要为此维度设默认视图
     */
    private static void fillDefaultViewForCrossDatasetDims(IModelCacheHelper modelCache, Map<String, Set<Long>> dimViewMap,
            RuleManageRowPojo ruleManageRowPojo) {
        // Nothing was collected, so nothing needs defaults.
        if (dimViewMap == null || dimViewMap.isEmpty()) {
            return;
        }

        // 如果存在值为空时，再取默认视图
        List<String> emptyViewDims = dimViewMap.entrySet().stream().filter(e -> CollectionUtils.isEmpty(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
        // Only dimensions that were seen without any view id need a default.
        if (CollectionUtils.isEmpty(emptyViewDims)) {
            return;
        }

        String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
        // An unresolvable left account leaves the map unchanged.
        Member leftAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
        if (leftAccountMember == null) {
            return;
        }
        // Dimensions of the left dataset are never given defaults here.
        Set<String> leftDimSet = modelCache.getDimensionMap(leftAccountMember.getDatasetId()).keySet();

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // Right-hand items are searched for the first member whose account lies in another
        // dataset.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            // Functions are skipped, so defaults come from member items only.
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }

            String rightAccountNum;
            // The account is the item's number on Account rows, otherwise the Account entry among
            // its non-main members.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                rightAccountNum = formulaPojo.getNumberString();
            } else {
                FormulaMembPojo accountPojo = (FormulaMembPojo) LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
                        item -> item == null ? false : SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                rightAccountNum = accountPojo == null ? null : accountPojo.getNumberString();
            }
            // Members without an account cannot name another dataset.
            if (StringUtils.isBlank(rightAccountNum)) {
                continue;
            }
            Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountNum);
            // Unknown accounts and accounts in the left dataset are skipped.
            if (rightAccountMember == null || leftAccountMember.getDatasetId().equals(rightAccountMember.getDatasetId())) {
                continue;
            }

            // The business model owning the right dataset supplies the default views.
            Long rightBusModelId = modelCache.getBusModelByDataSet(rightAccountMember.getDatasetId());
            if (IDUtils.isEmptyLong(rightBusModelId)) {
                continue;
            }

            // Dimension number → default view id for that business model.
            Map<String, Long> defaultViewMap = modelCache.getViewsByBusModel(rightBusModelId);
            if (defaultViewMap == null || defaultViewMap.isEmpty()) {
                continue;
            }

            // E.g. Product without a view, absent from the left dataset, with default view 303
            // gets {303}.
            for (String dimNum : emptyViewDims) {
                if (leftDimSet.contains(dimNum) || !defaultViewMap.containsKey(dimNum)) {
                    continue;
                }
                Long defaultViewId = defaultViewMap.get(dimNum);
                if (IDUtils.isNotEmptyLong(defaultViewId)) {
                    // The set exists because its key came from dimViewMap.
                    dimViewMap.get(dimNum).add(defaultViewId);
                }
            }

            // Only the first cross-dataset member supplies defaults; later members are not
            // consulted.
            return;
        }
    }

    /**
     * Collects view ids per dimension from the row's main view, its ranges, its right-hand
     * members, the account arguments of YearValue and the recognition functions, and other
     * functions through their arguments. An empty view id is never added, so a missing view cannot
     * cause a conflict. Also records which dimensions have range members, for the same-view
     * function rule.
     */
    public static void checkRuleManageRowPojoDifferentView(IModelCacheHelper modelCacheHelper, int i, Map<String, Set<Long>> dimViewMap, RuleManageRowPojo ruleManageRowPojo,Map<Long, Map<String, Long>> dimViewNumberMap) {
        // 行号缺失或非法时按顺序补齐
        if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger().intValue() <= 0) {
            // The number is written back to the row.
            ruleManageRowPojo.setOrderNumberInteger(i + 1);
        }
        // Read after filling, so messages always show a positive row number.
        Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();

        String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
        String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();
        // The main dimension's set is seeded with the row's main view, if any.
        Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));

        Long mainView = IDUtils.toLong(mainDimViewIdStr);
        if (IDUtils.isNotEmptyLong(mainView)) {
            viewIdSet.add(mainView);
        }

        // 计算适用范围
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        // Dimensions for which the row's range has members.
        Set<String> ruleRangeDimSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                // Ranges without members neither fix a view nor count as ranged.
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                String dimNumberStr = ruleRangePojo.getNumberString();
                // Recorded before the view check.
                ruleRangeDimSet.add(dimNumberStr);
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // Looked up again per member, since the same map holds all dimensions.
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    // A second distinct view on a range dimension fails with message 73.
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
        // An unresolvable left account gives an empty set, which disables the same-view scope
        // rule.
        Set<String> leftDatasetDimSet = leftAccountMember != null ? modelCacheHelper.getDimensionMap(leftAccountMember.getDatasetId()).keySet() : Collections.emptySet();

        // 规则表达式
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            // A member item's own view counts against the row's main dimension: main view 101 and
            // a member in view 202 fail with message 74.
            if ("member".equals(formulaPojo.getTypeString())) {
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
                // Members without non-main entries have nothing more to add.
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    continue;
                }
                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    String dimNumber = formulaMembPojo.getDimNumber();
                    // Each non-main entry adds its view to its own dimension's set.
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    // The message names the non-main member and its dimension.
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2成员%3维度不允许跨视图，请检查。", "RuleErrorInfo_74",
                                "epm-eb-formplugin", orderNumberInteger, formulaMembPojo.getNameString(), dimension.getName()));
                    }
                }
            } else if ("function".equals(formulaPojo.getTypeString())) {
                // 如果是函数,则需要取出第三个子表达式做判断
                String functionName = formulaPojo.getToolEnumKeyString();
                // These four functions keep a member combination in their third sub-formula and
                // are checked like members.
                boolean hasAccount =
                        RuleFunctionEnum.YearValue.getName().equals(functionName) ||
                        RuleFunctionEnum.RecognitionSP.getName().equals(functionName) ||
                        RuleFunctionEnum.RecognitionPC.getName().equals(functionName) ||
                        RuleFunctionEnum.RecognitionP.getName().equals(functionName);
                if (hasAccount) {
                    // The function must have at least three sub-formulas.
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    // The argument's main dimension, not the row's, receives the argument's view.
                    viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    // Message 75 names the function and the dimension.
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_75",
                                "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
                    }
                    // The argument's non-main members are checked dimension by dimension.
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
                    // For these functions only the first child slot is inspected for
                    // relation-function views.
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
                } else {
                    // Other functions are inspected themselves, through their arguments and
                    // children.
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo, dimViewNumberMap, leftDatasetDimSet);
                }
            }
        }
    }

    /**
     * Adds the views chosen in a function's arguments: each dimension of a Member function's
     * DIMGROUP, and DIMENSIONLIST/DIMENSIONLIST2 with views resolved from the arguments. Also
     * enforces the same-view scope rule, then recurses into the first child and, depending on
     * DIMENSIONLIST2, the second. Conversion failures propagate as KDBizException.
     */
    private static void checkChildFunctionDifferentView(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger, Set<String> ruleRangeDimSet, FormulaPojo formulaPojo,
                                                        Map<Long, Map<String, Long>> dimViewNumberMap, Set<String> leftDatasetDimSet) {
        // Null children end the recursion.
        if (formulaPojo == null) {
            return;
        }
        // 将表达式内容转换为方法内容
        IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        // Reassigned per dimension below.
        Set<Long> viewIdSet;
        // 需要取出关联函数的视图
        // toolEnumKey
        String functionName = function.getFunctionName();
        // 提取all_values
        Map<String, Object> allValues = function.getAllVals();

        // Tips:【成员函数】特殊处理，即使公式保存的不是维度编码，【成员函数】对应的校验逻辑需要使用【维度】做校验
        if (functionName.equals(RuleFunctionEnum.Member.getName()) && allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())) {
            // Each dimension of the group adds its stored view id.
            checkDimGroup(modelCacheHelper, dimViewMap, orderNumberInteger, functionName, allValues);
        }

        // Functions without a first dimension only pass control to their first child.
        String dimNumber = (String)allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // Dimensions listed in View.NoViewDimNums have no views and are skipped along with
        // everything nested under them.
        if (!StringUtils.isBlank(dimNumber) && !View.NoViewDimNums.contains(dimNumber)) {
            // Fetched before the scope check, since both messages use its name.
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // A same-view function on a dimension of the left dataset needs members on that
            // dimension in the row's range.
            if (isRuleScopeContainFunctionDim(ruleRangeDimSet, leftDatasetDimSet, functionName, dimNumber)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则使用了%2函数，适用范围%3维度必须指定成员范围。", "RuleErrorInfo_77", "epm-eb-formplugin",
                        orderNumberInteger, functionName, dimension.getName()));
            }
            // Shared map, so views chosen by the function are compared with those of members and
            // ranges.
            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
            Long modelId = modelCacheHelper.getModelobj().getId();
            Map<String, Long> viewNumberMap = dimViewNumberMap.get(dimension.getId());
            // View id resolved from the arguments under "allvals_view_number", using the
            // dimension's view number map.
            Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId,viewNumberMap);
            if (IDUtils.isNotEmptyLong(viewId)) {
                viewIdSet.add(viewId);
            }
            // A different view from the one already recorded fails with message 76.
            if (viewIdSet.size() > 1) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76",
                        "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
            }

            // The first child is visited only after this function's own dimensions.
            if(formulaPojo.getChildFormulaPojo() != null){
                checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
            }

            // A second dimension is checked and then its own child 2; without one, child 2 is
            // still visited.
            String dimNumber2 = (String)allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            // Dimensions without views are skipped here as well.
            if (!StringUtils.isBlank(dimNumber2) && !View.NoViewDimNums.contains(dimNumber2)) {
                checkChildFormulaPojo2(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo, dimViewNumberMap, functionName, allValues, dimension, modelId,
                        dimNumber2, leftDatasetDimSet);
            } else if (formulaPojo.getChildFormulaPojo2() != null) {
                // Child 2 visited even when the function has no second dimension.
                checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo2(), dimViewNumberMap, leftDatasetDimSet);
            }
        }else{
            // No first dimension: only the first child is visited; the second child slot is not.
            if (formulaPojo.getChildFormulaPojo() != null) {
                checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
            }
        }

    }

    // 当函数适用范围是同视图函数，左侧数据集包含函数维度，该函数维度不属于规则适用范围维度集合，则该函数抛错。
    public static boolean isRuleScopeContainFunctionDim(Set<String> ruleRangeDimSet, Set<String> leftDatasetDimSet, String functionName, String dimNumber) {
        // Empty ranges or an unknown left dataset disable the rule.
        if(CollectionUtils.isEmpty(ruleRangeDimSet) || CollectionUtils.isEmpty(leftDatasetDimSet)){
            return false;
        }
        // True only for a same-view function whose dimension is in the left dataset but has no
        // range members: same-view function on Entity, left dataset with Entity, ranges only on
        // Account gives true.
        return RuleFunctionEnum.isWithScopeSameViewFunction(functionName) && leftDatasetDimSet.contains(dimNumber) && !ruleRangeDimSet.contains(dimNumber);
    }

    public static void checkChildFormulaPojo2(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger, Set<String> ruleRangeDimSet, FormulaPojo formulaPojo, Map<Long, Map<String, Long>> dimViewNumberMap, String functionName, Map<String, Object> allValues, Dimension dimension, Long modelId, String dimNumber2, Set<String> leftDatasetDimSet) {
        // Reassigned below for the second dimension.
        Set<Long> viewIdSet;
        // Same scope rule as for the first dimension.
        if (isRuleScopeContainFunctionDim(ruleRangeDimSet, leftDatasetDimSet, functionName, dimNumber2)) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则使用了%2函数，适用范围%3维度必须指定成员范围。", "RuleErrorInfo_77", "epm-eb-formplugin",
                    orderNumberInteger, functionName, modelCacheHelper.getDimension(dimNumber2).getName()));
        }
        // The second dimension gets its own set in the shared map.
        viewIdSet = dimViewMap.computeIfAbsent(dimNumber2, k -> Sets.newHashSetWithExpectedSize(16));
        // The second dimension must be known to the cache, since its id is read directly.
        Dimension dimension2 = modelCacheHelper.getDimension(dimNumber2);
        Map<String, Long> viewNumberMap2 = dimViewNumberMap.get(dimension2.getId());
        // Same resolution as for the first dimension, but under the "allvals_view_number_2" key.
        Long viewId2 = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber2, Collections.emptyMap(), "allvals_view_number_2", modelId,viewNumberMap2);
        if (IDUtils.isNotEmptyLong(viewId2)) {
            viewIdSet.add(viewId2);
        }
        // A conflict is reported with message 76 and the second dimension's name.
        if (viewIdSet.size() > 1) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76",
                    "epm-eb-formplugin", orderNumberInteger, functionName, dimension2.getName()));
        }
        // The second child is visited only after the second dimension's checks.
        if(formulaPojo.getChildFormulaPojo2() != null){
            checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo2(), dimViewNumberMap, leftDatasetDimSet);
        }
    }

    public static void checkDimGroup(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger, String functionName, Map<String, Object> allValues) {
        // 【成员函数】特殊处理，即使公式保存的不是维度编码，【成员函数】对应的校验逻辑需要使用【维度】做校验
        Set<Long> viewIdSet;
        // The group is stored as JSON under the DIMGROUP key and parsed into a FormulaMemberPojo.
        String keyInfo = (String)allValues.get(FunctionItemEnum.DIMGROUP.getKey());
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        // Pairs are checked in stored order; the first conflict stops the loop.
        for (DimMemberPojo refDimMember : refDimMembers) {
            String dimNumber = refDimMember.getDimNumber();
            // Dimensions without views are skipped.
            if (View.NoViewDimNums.contains(dimNumber)) {
                continue;
            }

            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
            // The stored view id is used directly, with no view-number lookup.
            Long viewId = refDimMember.getViewId();
            if (IDUtils.isNotEmptyLong(viewId)) {
                viewIdSet.add(viewId);
            }
            // A conflict with views from members, ranges or other functions fails with message 76.
            if (viewIdSet.size() > 1) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76",
                        "epm-eb-formplugin", orderNumberInteger, functionName, dimension.getName()));
            }
        }
    }


    /**
     *  判断规则是否缺少视图、需要升级；需要时调用升级服务
     *
     * @param modelPojo
     * @return true 需要升级
     */
    public static boolean checkRuleViewNeedUpgrade(ModelPojo modelPojo) {

        // Scans the rows for a dimension that uses views but has no view id stored.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

        // Only ever set to true, so once set it stays true.
        boolean needUpdateRule = false;

        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            // An empty model never needs an upgrade.
            return needUpdateRule;
        }

        // The model id comes from the first row.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // Loaded once for every function checked below.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong);

        // Unlike the other passes, null and read-only rows are not skipped here.
        for (int i = 0, size = ruleManageRowPojoList.size(); i < size; i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);

            // Row number filled in place.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            // Passed down to the function check.
            Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();

            String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
            String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();
            // Missing and empty ids become an empty view.
            Long mainView = IDUtils.toLong(mainDimViewIdStr);

            // 使用视图的维度 才校验是否填了视图
            if (dimHasView(dimensionNumberStr) && IDUtils.isEmptyLong(mainView)) {
                // A view-using main dimension without a main view is enough; the break leaves the
                // row loop and nothing more is scanned.
                needUpdateRule = true;
                break;
            }

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            // Range members follow the same rule.
            if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }

                    // The range's dimension decides whether views are needed.
                    String dimNumberStr = ruleRangePojo.getNumberString();

                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());

                        // 使用视图的维度 才校验是否填了视图
                        if (dimHasView(dimNumberStr) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            // This break only leaves the member loop; the flag is already set, so
                            // later findings change nothing.
                            break;
                        }
                    }

                }
            }

            // Right-hand items are scanned from index 2.
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // 校验成员公式和函数公式的视图
            for (int j = 2; j < formulaPojoList.size(); j++) {
                FormulaPojo formulaPojo = formulaPojoList.get(j);

                // Member items are checked by their non-main entries only.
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
                            // A view-using non-main dimension without a view id needs an upgrade.
                            needUpdateRule = true;
                            break;
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    String functionName = formulaPojo.getToolEnumKeyString();

                    // Same four functions with a member argument in the third sub-formula.
                    boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionP.getName().equals(functionName);

                    if (hasAccount) {

                        // The account argument must exist at index 2.
                        FormulaPojo accFormulaPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);

                        String mainDimNumber = accFormulaPojo.getMainDimNumber();
                        Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                        // 使用视图的维度 才校验是否填了视图
                        if (dimHasView(mainDimNumber) && IDUtils.isEmptyLong(viewId)) {
                            // A view-using main dimension in the argument without a view id needs
                            // an upgrade.
                            needUpdateRule = true;
                            break;
                        }

                        // The argument's non-main members follow the same rule.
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

                        // For these functions only the first child chain is checked.
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo.getChildFormulaPojo(), needUpdateRule, dimViewMap);

                    } else {

                        // Other functions are checked through their own child chain.
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo, needUpdateRule, dimViewMap);

                    }
                }
            }
        }

        if (needUpdateRule) {
            // The remote upgrade service runs once per call, with the model id and true, after the
            // scan.
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelIdLong , true});
        }
        // Reports whether an upgrade was started.
        return needUpdateRule;
    }

    /**
     * Follows the first-child chain down to its innermost function and checks only that one: nodes
     * with a child are not checked themselves. That function needs an upgrade when it names a
     * view-using dimension with a member or member-range argument but no view can be resolved.
     * CurrMBR and functions without a view-using dimension never need one.
     */
    private static boolean checkChildFunctionViewNeedUpgrade(IModelCacheHelper modelCacheHelper, Integer orderNumberInteger,
            FormulaPojo formulaPojo, boolean needUpdateRule,
            Map<Long, Map<String, Long>> dimViewMap) {

        if (formulaPojo == null) {
            // A null node keeps the incoming flag.
            return needUpdateRule;
        }
        if (formulaPojo.getChildFormulaPojo()!= null){
            // The result of the deeper call replaces the flag and is returned unchanged from this
            // level.
            needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo.getChildFormulaPojo(), needUpdateRule, dimViewMap);
        } else {

            // Conversion failures propagate to the caller as KDBizException.
            IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper,formulaPojo);
            // CurrMBR never needs a view.
            if (RuleFunctionEnum.CurrMBR.getName().equals(function.getFunctionName())){
                return needUpdateRule;
            }
            Map<String, Object> allValues = function.getAllVals();

            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());

            // A function without a first dimension has no view to check.
            if (StringUtils.isBlank(dimNumber)) {
                return needUpdateRule;
            }

            if (View.NoViewDimNums.contains(dimNumber)) {
                // 使用视图的维度 才校验是否填了视图
                return needUpdateRule;
            }

            // Without member arguments there is no view to resolve.
            if (!allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey()) && !allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                return needUpdateRule;
            }

            Long modelId = modelCacheHelper.getModelobj().getId();

            // The dimension must be known to the cache, since its id is read directly.
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);

            Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());

            // View resolved from the arguments exactly as in checkChildFunctionDifferentView.
            Long viewId = RuleFunctionUtils.getDimensionViewId(allValues,
                    dimNumber,
                    Collections.emptyMap(),
                    "allvals_view_number",
                    modelId,
                    viewNumberMap);

            // An unresolvable view marks the model for upgrade.
            if (IDUtils.isEmptyLong(viewId)){
                needUpdateRule = true;
            }
        }
        // Otherwise the incoming flag is kept.
        return needUpdateRule;
    }

    /**
     * 使用视图的维度
     *
     * @param dimensionNumber
     * @return true 是使用视图的维度
     */
    public static boolean dimHasView(String dimensionNumber) {
        // Blank numbers never use views.
        if (StringUtils.isBlank(dimensionNumber)) {
            return false;
        }
        // Every dimension outside View.NoViewDimNums counts as view-using.
        return !View.NoViewDimNums.contains(dimensionNumber);
    }

    /**
     * Fills the caller's dimViewMap with views from right-hand members and functions of one row,
     * without the conflict checks on members or the main view. Function checks still run through
     * checkChildFunctionDifferentView, which may throw on conflicts or unranged same-view
     * dimensions.
     */
    public static void getRuleManageRowPojoView(IModelCacheHelper modelCacheHelper,
                                                Map<String , Set<Long>> dimViewMap,
                                                RuleManageRowPojo ruleManageRowPojo,
                                                Map<Long, Map<String, Long>> dimViewNumberMap) {
        // The row's main dimension receives the views of right-hand members.
        String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();

        // Range dimensions with members are recorded for the scope rule only; their views are not
        // collected here.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        Set<String> ruleRangeDimSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }

                String dimNumberStr = ruleRangePojo.getNumberString();
                // Only ranges with members count.
                ruleRangeDimSet.add(dimNumberStr);
            }
        }

        String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);

        Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
        // Needs a non-empty dataset id as well as a resolved member; otherwise the scope rule is
        // disabled with an empty set.
        Set<String> leftDatasetDimSet = leftAccountMember != null && IDUtils.isNotEmptyLong(leftAccountMember.getDatasetId()) ? modelCacheHelper.getDimensionMap(leftAccountMember.getDatasetId()).keySet() : Collections.emptySet();

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        // 收集成员公式和函数公式中各维度的视图
        for (int j = 2; j < formulaPojoList.size(); j++) {
            // Right-hand items from index 2.
            FormulaPojo formulaPojo = formulaPojoList.get(j);

            if ("member".equals(formulaPojo.getTypeString())) {
                // Views accumulate without any size check, so a second view is just recorded.
                Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                Long memViewId = IDUtils.toLong(formulaPojo.getViewIdString());
                if (IDUtils.isNotEmptyLong(memViewId)) {
                    viewIdSet.add(memViewId);
                }

                // Members without non-main entries add only their main view.
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    continue;
                }

                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    String dimNumber = formulaMembPojo.getDimNumber();
                    // Non-main views are collected per dimension.
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));

                    Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                }
            } else if ("function".equals(formulaPojo.getTypeString())) {
                // Same four functions with a member argument are treated like members.
                String functionName = formulaPojo.getToolEnumKeyString();

                boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionP.getName().equals(functionName);

                if (hasAccount) {

                    // Third sub-formula holds the argument; it must exist.
                    FormulaPojo accFormulaPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);

                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    // The argument's main dimension receives the argument's view.
                    Set<Long> viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }

                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            // Non-main entries add their views per dimension.
                            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));

                            Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            if (IDUtils.isNotEmptyLong(formulaMemViewId)) {
                                viewIdSet.add(formulaMemViewId);
                            }
                        }
                    }

                    // Passes 1 as the row number, so any error raised here names row 1 whatever
                    // the real row.
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, 1, ruleRangeDimSet, formulaPojo.getChildFormulaPojo(), dimViewNumberMap, leftDatasetDimSet);
                } else {
                    // Other functions are inspected through their arguments and children, also
                    // reported as row 1.
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, 1, ruleRangeDimSet, formulaPojo, dimViewNumberMap, leftDatasetDimSet);
                }
            }
        }
    }
}
