package kd.epm.eb.formplugin.rulemanage;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that find the dataset number behind rule formula functions and check that
 * cross-dataset rules cover every dimension the datasets do not share.
 */
public class RuleJsUtils {

    private static final Log log = LogFactory.getLog(RuleJsUtils.class);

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
        int i1 = i + 1;//，
        int i2 = i + 2;//function
        if (i1 < formulaPojoList.size() && i2 < formulaPojoList.size()) {
            FormulaPojo formulaPojo1 = formulaPojoList.get(i1);
            FormulaPojo formulaPojo2 = formulaPojoList.get(i2);
            if (formulaPojo1 != null && "text".equals(formulaPojo1.getTypeString()) && ",".equals(formulaPojo1.getValueString()) &&
                    formulaPojo2 != null && "function".equals(formulaPojo2.getTypeString())) {
                // 关联后接的函数，从中查找数据集编码
                String result = findDatasetNumberFromFunction(modelCache, formulaPojo2);
                if (StringUtils.isNotBlank(result)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 将function转函数对象，并从其中提取数据集编码
     * @param modelCache
     * @param funPojo
     * @return
     */
    private static String findDatasetNumberFromFunction(IModelCacheHelper modelCache, FormulaPojo funPojo) {
        if (funPojo != null && "function".equals(funPojo.getTypeString())) {
            try {
                IRuleFunction ruleFunction = functionFormulaPojoToRuleFunction(modelCache, funPojo);//获取函数对应的函数对象
                Map<String, Object> allVals = ruleFunction.getAllVals();//从函数对象中获取函数中内部参数
                // 优先从函数参数中获取数据集编码
                String datasetNumber = (String) allVals.get(FunctionItemEnum.DATASET.getKey());
                if (StringUtils.isNotBlank(datasetNumber)) {
                    return datasetNumber;
                }
                // 从函数参数中获取数据集,因为 DimGroup 是 JSON 字符串，需要解析
                String dimGroupStr = (String) allVals.get(FunctionItemEnum.DIMGROUP.getKey());
                if (StringUtils.isNotBlank(dimGroupStr)) {
                    FormulaMemberPojo fmp = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
                    DimMemberPojo accountPojo = fmp.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
                    if (accountPojo != null) {
                        Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountPojo.getNumber());
                        if (mem != null) {
                            return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                        }
                    }
                }

                //如果参数有指定dimensionlist，即帮助参数在自定义函数级别指定主体维度，并且指定主体维度为科目维度，
                //则dimember参数中的成员一定是指定维度的成员，而不可能是函数级无指定的科目成员
                String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    String dimMember = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
                    if (StringUtils.isNotBlank(dimMember)) {
                        // Only the first comma-separated member is used, e.g. "A001,A002" looks up
                        // "A001".
                        Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMember.split(",")[0]);
                        if (mem != null) {
                            return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                        }
                    }
                    String childIsFun = (String) allVals.get("childIsFun");
                    // The serialized member range is read only when the argument's child is not
                    // flagged as a function. A bad payload is ignored so the child-function search
                    // can still run.
                    if (!"true".equals(childIsFun)){
                        String dimMemberRange = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                        if (StringUtils.isNotBlank(dimMemberRange)) {
                            try {
                                List<MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                if (CollectionUtils.isNotEmpty(memberConditionList)) {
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
                String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber2)) {
                    String childIsFun = (String) allVals.get("childIsFun2");
                    if (!"true".equals(childIsFun)) {
                        String dimMember2 = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                        if (StringUtils.isNotBlank(dimMember2)) {
                            Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMember2.split(",")[0]);
                            if (mem != null) {
                                return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                            }
                        }
                    }
                    // With DIMENSIONLIST2 only the second child is searched. The other children
                    // are reached only through the DIMENSIONLIST branch.
                    String childResult2 = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojo2());
                    if (StringUtils.isNotBlank(childResult2)) {
                        return childResult2;
                    }
                }
            } catch (Exception e) {
                log.error("findDatasetNumberFromFunctionError:", e);

            }
            // 从 subFormulaPojoList 中获取科目成员,并获取所属数据集
            return findDatasetNumberFromSubFormulaPojoList(modelCache, funPojo);
        }
        return null;
    }

    /**
     * 从子公式列表中查找科目成员并返回其所属数据集的编码
     * @param modelCache
     * @param funPojo
     * @return
     */
    private static String findDatasetNumberFromSubFormulaPojoList(IModelCacheHelper modelCache, FormulaPojo funPojo) {
        List<FormulaPojo> subList = funPojo.getSubFormulaPojoList();
        if (CollectionUtils.isEmpty(subList) || subList.size() < 3) {
            return null;
        }
        // 第三项为维度，确认是科目维度才查询
        FormulaPojo dimPojo = subList.get(2);
        if (dimPojo == null || !SysDimensionEnum.Account.getNumber().equals(dimPojo.getNumberString())) {
            return null;
        }
        for (FormulaPojo item : subList) {
            if (item != null && "member".equals(item.getTypeString()) && StringUtils.isNotBlank(item.getNumberString())) {
                String memberNumber = item.getNumberString();
                // A suffix after the last dot is dropped, so "1001.x" is looked up as "1001". A
                // number whose only dot is at position 0 is kept whole.
                int i = memberNumber.lastIndexOf(".");
                if (i > 0) {
                    memberNumber = memberNumber.substring(0, i);
                }
                Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memberNumber);
                // Members with an empty dataset id are skipped so that a later member can still
                // supply the dataset.
                if (mem != null && IDUtils.isNotEmptyLong(mem.getDatasetId())) {
                    return modelCache.getDataSetNumberByDataSet(mem.getDatasetId());
                }
            }
        }
        //从下级函数中获取
        String childResult = findDatasetNumberFromFunction(modelCache, funPojo.getChildFormulaPojo());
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

        return null;
    }

    public static Long resolveDatasetIdByNumber(IModelCacheHelper modelCache, String datasetNumber) {
        // All datasets of the model are loaded on every call. Callers resolving many numbers can
        // load them once and use the list overload.
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());//根据模型ID获取模型下所有数据集
        return resolveDatasetIdByNumber(datasets, datasetNumber);
    }

    /**
     * This is a linear scan that returns the id of the first dataset whose number matches exactly.
     * A null list, a blank number or no match gives null.
     */
    public static Long resolveDatasetIdByNumber(List<Dataset> datasets, String datasetNumber) {
        if(datasets == null || StringUtils.isBlank(datasetNumber))return null;
        for (Dataset ds : datasets) {
            if (ds.getNumber().equals(datasetNumber)) {
                return ds.getId();
            }
        }
        return null;
    }

    /**
     * 从FormulaPojo中查找子函数，并从子函数中找到数据集
     * @param modelCache
     * @param formulaPojo
     * @return
     */
    public static String findDatasetNumberFromChildFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo){
        if (formulaPojo == null) {
            return null;
        }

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

        if(formulaPojo.getChildFormulaPojo() != null
                && "function".equals(formulaPojo.getChildFormulaPojo().getTypeString())){
            String result = findDatasetNumberFromFunction(modelCache, formulaPojo.getChildFormulaPojo());
            if (StringUtils.isNotBlank(result)) {
                return result;
            }
        }
        return null;
    }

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
        // The intersection is taken against the right-hand dataset's dimensions minus Account, so
        // any dimension in the left set that is outside it, Account included if present, counts as
        // missing on the right and must be covered in the second check below.
        Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);
//        验证交集是否是真子集，用两个集合的大小判断
        if (notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
//            求差集，得到右侧数据集中左侧没有的非科目维度
            Collection<String> subtractNumberStringSet = CollectionUtils.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);
//            已经设置过成员范围的维度
            Set<String> coveredDimSet = LambdaUtils.get(() -> {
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
            if (CollectionUtils.isNotEmpty(unsetDimNumberStringSet)) {
                // The missing dimensions are listed as "name(number)", sorted and joined by
                // commas, so the message stays the same for the same gap.
                String dimensionString = notMainDimensionMap.entrySet().stream()
                        .filter(entry -> unsetDimNumberStringSet.contains(entry.getKey()))
                        .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                        .sorted()
                        .collect(Collectors.joining(","));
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
            Set<String> relationFunDimSet = collectRelationFunDims(modelCache, formulaPojo, formulaPojoList, i);
//            差集中已设置适用范围的维度
            Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList()//左侧适用范围，map 维度编码 规则范围对象
                    .stream()
                    .filter(item -> item != null && subtractNumberStringSet.contains(item.getNumberString()) && CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
                    .collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));
            Set<String> coveredDimSet = new HashSet<>(subtractRuleRangePojoMap.keySet());
//                    加上关联函数内的维度
            coveredDimSet.addAll(relationFunDimSet);
//            用差集减去有范围设置的维度
            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, coveredDimSet);
            if (CollectionUtils.isNotEmpty(unsetDimensionNumberStringSet)) {
                String dimensionString = leftDimensionMap.entrySet().stream()
                        .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                        .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                        .sorted()
                        .collect(Collectors.joining(","));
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
        Set<String> dimSet = new HashSet<>(4);
        collectRelationFunDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo(), dimSet);
        collectRelationFunDimsRecursive(modelCache, formulaPojo.getChildFormulaPojo2(), dimSet);
        collectRelationFunDimsRecursive(modelCache, formulaPojo.getChildFormulaPojoByAttributeVal(), dimSet);
        int i1 = i + 1;
        int i2 = i + 2;
        if (i1 < formulaPojoList.size() && i2 < formulaPojoList.size()) {
            FormulaPojo formulaPojo1 = formulaPojoList.get(i1);
            FormulaPojo formulaPojo2 = formulaPojoList.get(i2);
            if (formulaPojo1 != null && "text".equals(formulaPojo1.getTypeString()) && ",".equals(formulaPojo1.getValueString()) &&
                    formulaPojo2 != null && "function".equals(formulaPojo2.getTypeString())) {
                collectRelationFunDimsRecursive(modelCache, formulaPojo2, dimSet);
            }
        }
        return dimSet;
    }

    private static void collectRelationFunDimsRecursive(IModelCacheHelper modelCache, FormulaPojo childFormulaPojo, Set<String> dimSet) {
        if (childFormulaPojo == null || !"function".equals(childFormulaPojo.getTypeString())) {
            return;
        }
        try {
            IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCache, childFormulaPojo);
            Map<String, Object> allVals = childFun.getAllVals();
            // dimensionlist
            String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (StringUtils.isNotBlank(dimNumber)) {
                dimSet.add(dimNumber);
            }
            // dimensionlist2
            String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            if (StringUtils.isNotBlank(dimNumber2)) {
                dimSet.add(dimNumber2);
            }
        } catch (Exception e) {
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
        if (i1 < formulaPojoList.size() && i2 < formulaPojoList.size()) {
            FormulaPojo formulaPojo1 = formulaPojoList.get(i1);
            FormulaPojo formulaPojo2 = formulaPojoList.get(i2);
            if (formulaPojo1 != null && "text".equals(formulaPojo1.getTypeString()) && ",".equals(formulaPojo1.getValueString()) &&
                    formulaPojo2 != null && "function".equals(formulaPojo2.getTypeString())) {
                collectAndCheckRelationFunDim(modelCache, ruleManageRowPojo, formulaPojo, formulaPojo2, datasetDimSet, accountMember);
            }
        }
    }
}
