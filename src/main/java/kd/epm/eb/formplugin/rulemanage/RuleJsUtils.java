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

public class RuleJsUtils {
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
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        // Each new row gets a fresh global id and starts disabled and editable.
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleManageRowPojo.setEnableBoolean(false);
        ruleManageRowPojo.setReadOnlyBoolean(false);
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        //当前的模型id
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(modelIdLong));
        //当前业务模型id
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(bizCtrlRangeIdLong));
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(bizCtrlRangeIdLong);
        if (businessModelDynamicObject != null) {
            //业务模型名称
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        //当前维度及选择维度
        ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());
        //添加科目维度
        if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
            //防止当前选择的是科目维度，重复添加
            Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(accountDimension.getId().toString());
            ruleRangePojo.setNameString(accountDimension.getName());
            ruleRangePojo.setNumberString(accountDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);
        }
        // The metric range is likewise skipped when the row's own dimension is metric, so no
        // default money member is attached in that case.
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
                    ruleManageRowPojo.setExecuterangePojoList(getAggExecuterangePojoList());
                }
            }
        }
        // Only the aggregated-money branch above fills this list, so every other path ends up with
        // the default execute ranges.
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
        // Budget period is never offered as a selectable dimension.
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
            return;
        }
        //可选的维度集合
        List<Dimension> dimensionList;
        //根据该行数据的科目获取数据集
        Long datasetId = getDatasetIdByRuleManageRowPojo(modelCacheHelper, ruleManageRowPojo);
        if (IDUtils.isEmptyLong(datasetId)) {
            //没有数据集时 获取业务模型下的所有维度
            dimensionList = modelCacheHelper.getDimensionListByBusModel(IDUtils.toLong(ruleManageRowPojo.getBusinessModelIdLongString()));
        } else {
            //获取数据集下所有维度
            dimensionList = modelCacheHelper.getDimensionList(datasetId);
        }
        List<String> notLeafStoreDimNameList = new ArrayList<>(16);
        //获取维度Map
        Map<String, Dimension> dimensionMap = dimensionList.stream()
                .collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
        //非明细所维存储维度范围
        List<String> notLeafStoreDimStringList;
        if (StringUtils.isNotEmpty(notLeafStoreDimString)) {
            // A stored JSON array takes precedence over addNew, so editing an existing row keeps
            // its saved choice.
            notLeafStoreDimStringList = SerializationUtils.fromJsonString(notLeafStoreDimString, List.class);
        } else if (addNew) {
            // These lists must stay mutable because the current dimension is removed from them
            // below.
            notLeafStoreDimStringList = Lists.newArrayList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber());
        } else {
            // With no stored value and not new, the default is every available dimension except
            // the excluded ones in notInNotLeafStoreDims.
            notLeafStoreDimStringList = new ArrayList<>(dimensionMap.size());
            //遍历所有的维度
            for (Map.Entry<String, Dimension> entry : dimensionMap.entrySet()) {
                String dimNumber = entry.getKey();
                //排除一些不可能选出来的维度
                if (BizRuleConstant.notInNotLeafStoreDims.contains(dimNumber)) {
                    continue;
                }
                notLeafStoreDimStringList.add(dimNumber);
            }
        }
        //去掉当前选择维度
        notLeafStoreDimStringList.remove(currentDimNumberString);
        //设置非明细所维存储维度范围
        ruleManageRowPojo.setNotLeafStoreDimStringList(notLeafStoreDimStringList);
        //设置非明细所维存储维度范围名称
        for (String dimNum : notLeafStoreDimStringList) {
            // Numbers no longer present in the dimension map stay in the stored list but get no
            // name, so the display string can list fewer names than there are entries.
            Dimension dimension = dimensionMap.get(dimNum);
            if (dimension != null) {
                notLeafStoreDimNameList.add(dimension.getName());
            }
        }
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
        // 0 means no dataset was found, and callers test for this with IDUtils.isEmptyLong.
        Long datasetId = 0L;
        //如果这边是空,默认给到0L
        if (ruleManageRowPojo == null) {
            return datasetId;
        }
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
        String accDimNum = SysDimensionEnum.Account.getNumber();
        String accountNumber;
        // For an account-dimension row, the account is taken from the first formula item.
        // Otherwise it is the first member of the account range. Any gap along either path yields
        // 0.
        if (accDimNum.equals(dimensionNumberString)) {
            //如果是科目维度，那么则直接使用公式
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return datasetId;
            }
            //取公式中的第一条作为科目
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            accountNumber = firstFormulaPojo.getNumberString();
        } else {
            //从范围中获取科目维度
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                return datasetId;
            }
            RuleRangePojo ruleRangePojo = (RuleRangePojo) LambdaUtils.getTarget(ruleRangePojoList, item -> accDimNum.equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return datasetId;
            }
            //取第一个科目成员
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                return datasetId;
            }
            RuleRangMemberPojo ruleRangMemberPojo = ruleRangMemberPojoList.get(0);
            accountNumber = ruleRangMemberPojo.getNumberString();
        }
        //获取科目
        Member member = modelCacheHelper.getMember(accDimNum, null, accountNumber);
        if (member == null) {
            return datasetId;
        }
        datasetId = member.getDatasetId();
        return datasetId;
    }

    public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeIdLong) {
        //默认取度量维度中的金额成员
        if(modelCacheHelper == null || bizCtrlRangeIdLong == null || bizCtrlRangeIdLong == 0 ){
            return null;
        }
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        if (dimension == null) {
            return null;
        }
        // The money member is looked up in the metric view bound to this business model, not the
        // dimension's default view.
        Long viewIdLong = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeIdLong, dimension.getNumber());
        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewIdLong, PreMetricEnum.Money.name());
        if (member == null) {
            return null;
        }
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        RangeEnum onlyRangeEnum = RangeEnum.ONLY;
        ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
        // The aggregation flag is carried on the pojo so that callers can disable the ALL and
        // NOTLEAF execute ranges without a second lookup.
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        return ruleRangMemberPojo;
    }

    /**
     * 获取 执行范围中 全部,非明细 不可用 明细 可用的值
     */
    public static List<ExecuterangePojo> getAggExecuterangePojoList() {
        Map<String, ExecuterangePojo> executerangePojoMap = RuleUtils.getExecuterangePojoMap();
        // The map must hold ALL and NOTLEAF entries because these gets are not null-checked. The
        // returned order follows the map's iteration order.
        executerangePojoMap.get(LeafFeature.ALL.name()).setDisabledBoolean(true);
        executerangePojoMap.get(LeafFeature.NOTLEAF.name()).setDisabledBoolean(true);
        return new ArrayList<>(executerangePojoMap.values());
    }

    /**
     * 获取一个等号的formulaPojo
     */
    public static FormulaPojo getEqualsFormulaPojo() {
        FormulaPojo equalFormulaPojo = new FormulaPojo();
        // A single text item holding "=", in the same form as the items produced by
        // getTextFormulaPojoList.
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
        // The key is always null here, so the front end returns no row id.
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
        // Neither a key nor a callback is set, so the front end calls nothing back.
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
            ModelPojo modelPojo = (ModelPojo) endToFrontObject;
            Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
            if (versionLong == null) {
                versionLong = 0L;
            }
            modelPojo.setVersionString(ObjUtils.getString(versionLong + 1));
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                    setFormulaPojoUuidString(ruleManageRowPojo.getFormulaPojoList());
                }
            }
        }
        InvokePojo invokePojo = new InvokePojo();
        // Each invocation gets a fresh uuid, even when the method name and payload repeat.
        invokePojo.setUuidString(StrUtils.getUuidIdWithDataString());
        //返回行id
        invokePojo.setKeyString(keyString);
        invokePojo.setFrontMethodNameString(frontMethodNameString);
        invokePojo.setEndToFrontObject(endToFrontObject);
        invokePojo.setCallbackEndMethodNameString(callbackEndMethodNameString);
        // This must run last so the front end receives the bumped version, the filled uuids and
        // the key and callback set above.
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
        if (CollectionUtils.isEmpty(formulaPojoCollection)) {
            return;
        }
        for (FormulaPojo formulaPojo : formulaPojoCollection) {
            // A pojo that already has a uuid is skipped together with its whole subtree, so
            // children are only visited beneath a parent that was missing its uuid.
            if (StringUtils.isNotBlank(formulaPojo.getUuidString())) {
                continue;
            }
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
        // The argument order differs from this method's own: the business model id comes first and
        // the model id last.
        return BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNumber, modelId);
    }

    /**
     * 将字符串按字符拆分为静态文本的数据
     *
     * @param valueString 文本
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String valueString) {
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(valueString)) {
            return formulaPojoList;
        }
        // Splitting on the empty string yields one element per character with no leading empty
        // entry, so "a+b" becomes three text items "a", "+" and "b". Blank input returns an empty
        // mutable list rather than a single empty item.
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
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(name)) {
            // A whitespace-only name is also replaced by an empty string. The number and show
            // number are passed through unchanged.
            name = "";
        }
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("text");
        formulaPojo.setValueString(name);
        formulaPojo.setNumberString(number);
        formulaPojo.setShowNumberString(showNumber);
        formulaPojoList.add(formulaPojo);
        return formulaPojoList;
    }

    /**
     * 获取一个Remove的formulaPojo
     */
    public static FormulaPojo getRemoveFormulaPojo() {
        FormulaPojo formulaPojo = new FormulaPojo();
        // The "indivisible" type keeps the front end from splitting the "Remove" token the way
        // single-character text items are split.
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
        // Passing null makes the range depend only on the row's metric member.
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
        if (StringUtils.isNotBlank(executerangeString)) {
            // A LEAF range falls through to the metric-based lookup via the one-argument overload.
            // Any other non-blank value always gets the default list without looking at the metric
            // member.
            if (LeafFeature.LEAF.name().equals(executerangeString)) {
                return getExecuterangePojoList(ruleManageRowPojo);
            }
            return RuleUtils.getExecuterangePojoList();
        }

        //获取当前行的度量维度成员
        String metricDimMemberNumberString = getMetricDimMemberNumberString(ruleManageRowPojo, ruleManageRowPojo.getDimensionNumberString());
        if (StringUtils.isBlank(metricDimMemberNumberString)) {
            //没有维度或者没有值，使用默认执行范围
            return RuleUtils.getExecuterangePojoList();
        }
        //判断度量成员是否有汇总
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        String metricDimnumber = SysDimensionEnum.Metric.getNumber();
        // A null view id is passed, and a missing member falls back to the default execute ranges.
        Member member = modelCache.getMember(metricDimnumber, null, metricDimMemberNumberString);
        if (member != null && member.hasAgg()) {
            return getAggExecuterangePojoList();
        }
        //默认执行范围
        return RuleUtils.getExecuterangePojoList();
    }
}
