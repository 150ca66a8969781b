package kd.epm.eb.formplugin.rulemanage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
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
     * Recursively checks that every dimension referenced along a relation function chain belongs
     * to the right-side dataset. Both DIMENSIONLIST and DIMENSIONLIST2 are checked, and blank
     * values are ignored. When both are missing, the message names DIMENSIONLIST2.
     */
    private static void collectAndCheckRelationFunDim(IModelCacheHelper modelCache, RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo, FormulaPojo childFormulaPojo, Set<String> rightDatasetDimSet, Member rightAccountMember){
        try {
            IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
            Map<String, Object> allValues = childFun.getAllVals();
            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            String dimNumber2 = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            boolean dimNum1Check = StringUtils.isNotBlank(dimNumber) && !rightDatasetDimSet.contains(dimNumber);
            boolean dimNum2Check = StringUtils.isNotBlank(dimNumber2) && !rightDatasetDimSet.contains(dimNumber2);
            if(dimNum1Check || dimNum2Check){
                String tempDimNum = dimNumber;
                if(dimNum2Check){
                    tempDimNum = dimNumber2;
                }
                Dimension dimension = modelCache.getDimension(tempDimNum);
                String dimName = dimension != null ? dimension.getName() : tempDimNum;
                // formulaPojo is forwarded unchanged through the recursion, so the message always
                // names the top-level formula, even when the offending function is nested deeper.
                String formulaPojoString = StrUtils.format("{}({})",formulaPojo.getValueString(),formulaPojo.getNumberString());
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1行规则中右等式%2的关系函数引用的维度%3(%4)不在科目成员所属数据集中，请检查。",
                        "RuleErrorInfo_94",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(),formulaPojoString,dimName,tempDimNum));
            }
            // Children are followed in the order child, child2, attribute child, so the first
            // offending one in that order is reported.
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
            throw e;
        } catch (Exception e){
            log.error("collectAndCheckRelationFunDimError:",e);
        }
    }

    /**
     * 校验右等式中年初初值函数设置的维度都存在于左式数据集中
     */
    public static void checkYearValueDimContainLeftDataSet(ModelPojo modelPojo){
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // The model is taken from the first row, so the list must not be empty and every row is
        // treated as belonging to that model.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        String leftAccountNumberString = "";
        for(int i = 0; i < ruleManageRowPojoList.size(); i++){
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            // Rows without a positive order number get their 1-based list position. This changes
            // the row itself, and it is the number shown in error messages.
            if(ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0){
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Right-side items start at index 2, so a row needs at least three entries to contain
            // a function.
            if(CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2){
                // 右等式中没有函数
                continue;
            }
            // 对于等式2到N进行循环，找出typeString为function且toolEnumKeyString为年初初值的FormulaPojo
            leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
            // The left-side dimension set comes from the dataset of the left account member. For
            // example, dataset dimensions {Account, Entity, BudgetPeriod} leave {Entity,
            // BudgetPeriod}.
            Map<String, Dimension> mainDimensionMap = modelCacheHelper.getDimensionMap(mainAccountMember.getDatasetId());
            // 左式维度 不包含科目维度
            Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
            mainDimensionMap.forEach((k, v) -> {
                if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                    leftDimensionMap.put(k, v);
                }
            });
            Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
            // Only right-side entries are scanned here.
            for(int j = 2; j < formulaPojoList.size(); j++){
                FormulaPojo formulaPojo = formulaPojoList.get(j);
                boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                        && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
                if(yearValueFunc){
                    String rightAccountMemberNumberString = "";
                    // 取年初初值的第三个参数
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    // For rows on the Account dimension, the account is the main member of the
                    // third argument. Otherwise it is the first Account entry among that
                    // argument's other members.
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
                    if(!StringUtils.isBlank(rightAccountMemberNumberString)){
                        // 只在未设置科目成员时校验维度
                        continue;
                    }
                    Set<String> selYVDimNumberSet = new HashSet<>(16);
                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    // A main dimension of Account has nothing to validate against the left
                    // dataset.
                    if(SysDimensionEnum.Account.getNumber().equals(mainDimNumber)){
                        continue;
                    }
                    // 收集年初初值中设置的维度，任一不在左式数据集中则提示
                    selYVDimNumberSet.add(mainDimNumber);
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        selYVDimNumberSet.addAll(notMainMemberList.stream().map(FormulaMembPojo::getDimNumber).collect(Collectors.toSet()));
                    }
                    // 后面带的关系函数所引用的维度也需要校验
                    FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
                    // Only DIMENSIONLIST of the directly attached relation function is collected
                    // here. DIMENSIONLIST2 and deeper nested functions are not added.
                    if(childFormulaPojo != null){
                        IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
                        Map<String, Object> allValues = childFun.getAllVals();
                        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        selYVDimNumberSet.add(dimNumber);
                    }
                    // 科目维度无需考虑
                    selYVDimNumberSet.remove(SysDimensionEnum.Account.getNumber());
                    Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, selYVDimNumberSet);
                    // A smaller intersection means some selected dimension is outside the left
                    // dataset. For example, left {Entity, BudgetPeriod} and selected {Entity,
                    // Product} give intersection {Entity}, so 2 > 1 and Product is reported.
                    if(selYVDimNumberSet.size() > intersectionNumberStringSet.size()){
                        // 不在左式的维度，中文维度名称 + 维度编码 一起提示
                        Collection<String> subtractNumberStringSet = CollectionUtils.subtract(selYVDimNumberSet, intersectionNumberStringSet);
                        Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(subtractNumberStringSet.toArray(new String[0]));
                        // The filter keeps only the missing dimensions, and sorting keeps the
                        // message order stable. Numbers the cache cannot resolve do not appear in
                        // the text.
                        String dimensionString = dimensionMap.entrySet().stream()
                                .filter(entry -> subtractNumberStringSet.contains(entry.getKey()))
                                .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                                .sorted()
                                .collect(Collectors.joining(","));
                        String formulaPojoString = StrUtils.format("{}", formulaPojo.getValueString());
                        // The first offending formula ends the whole check, so later rows are not
                        // examined.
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
     * Rejects rows whose year-value function reads an account from a different dataset than the
     * left account when the row applies to non-leaf members or uses a period offset. It uses the
     * given cache rather than deriving one from the rows.
     */
    public static void checkDifferentDataSetFunc(ModelPojo modelPojo, List<EbPeriodvariable> ebPeriodvariableList, IModelCacheHelper modelCacheHelper){
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
        for(int i = 0; i < ruleManageRowPojoListSizeInt; i++){
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if(ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())){
                continue;
            }
            Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
            if(orderNumberInteger == null || orderNumberInteger <= 0){
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            // The execute range decides whether the row applies to non-leaf members, which limits
            // cross-dataset reads below.
            LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if(CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2){
                // 右等式中没有函数
                continue;
            }
            String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
            Long leftDatasetId = mainAccountMember.getDatasetId();
            Map<String, Long> periodOffset = new HashMap<>(16);
            boolean hasDiffDataSet = false;
            String yearValueName = RuleFunctionEnum.YearValue.getName();
            // Unlike the check above, this pass walks every entry from index 0, so left-side
            // period variables also count as offsets.
            for(FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()){
                String typeString = formulaPojo.getTypeString();
                if("member".equals(typeString)){
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if(CollectionUtils.isNotEmpty(notMainMemberList)){
                        for(FormulaMembPojo formulaMembPojo : notMainMemberList){
                            // Only variable budget-period members count. A matching year-type
                            // group is not an offset, and the map is keyed by formula key, so it
                            // is only tested for emptiness.
                            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber())
                                    && formulaMembPojo.isVariable()){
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
                                        return;
                                    }
                                    periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
                                });
                            }
                        }
                    }
                    continue;
                }
                if("function".equals(formulaPojo.getTypeString())
                        && yearValueName.equals(formulaPojo.getToolEnumKeyString())){
                    String rightAccountMemberNumberString = "";
                    // 取年初初值的第三个参数
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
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
                    // A year-value function without an account member reads from the left dataset,
                    // so it cannot cause a cross-dataset read.
                    if(StringUtils.isBlank(rightAccountMemberNumberString)){
                        // 未设置科目成员
                        continue;
                    }
                    // 取其中的科目成员
                    Member rightMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountMemberNumberString);
                    Long rightDatasetId = rightMember.getDatasetId();
                    // One differing year-value function is enough to mark the whole row.
                    if(!hasDiffDataSet && !IDUtils.equals(leftDatasetId, rightDatasetId)){
                        hasDiffDataSet = true;
                    }
                }
            }
            // This is checked before period offsets, so a row breaking both rules reports this
            // message.
            if(hasDiffDataSet && (LeafFeature.NOTLEAF == leafFeature || LeafFeature.ALL == leafFeature)){
                // 非明细或全部适用的规则不允许跨数据集
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1行都适用或仅非明细的规则%2函数不允许跨数据集。",
                        "RuleErrorInfo_70",
                        "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(),yearValueName));
            }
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
}
