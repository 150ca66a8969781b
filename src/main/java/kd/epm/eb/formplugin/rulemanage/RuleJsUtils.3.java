package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleJsUtils {

    /**
     * Returns "" when no row is stored, when the stored text is empty, or when no entry has
     * mainDimNumber. Only the first matching row is read.
     */
    public static String getMainMemNumberByFormulaAccTable(FormulaPojo accountFormulaPojo, Long ruleId, String mainDimNumber){
        String mainMemNumber = "";
        String dimensionJsonFix = "";
        final SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fdimenstionjsonfix from t_eb_bizruleformulaacc where");
        sqlBuilder.append("fruleid = ? and fmemberkey = ?",ruleId, accountFormulaPojo.getKeyString());
        try(DataSet ds = DB.queryDataSet("queryDimensionJsonFix", DBRoute.of("epm"),
                sqlBuilder)){
            if(ds != null && ds.hasNext()){
                final Row next = ds.next();
                dimensionJsonFix = next.getString("fdimenstionjsonfix");
            }
        }

        if(StringUtils.isNotEmpty(dimensionJsonFix)){
            RuleRelationService ruleRelationService = RuleRelationService.getInstance();
            // Stored text that is not already a JSON array of objects is converted by changeStr
            // before it is parsed as FormulaMemberDto entries.
            if(!dimensionJsonFix.startsWith("[{")){
                dimensionJsonFix = ruleRelationService.changeStr(dimensionJsonFix);
            }
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJsonFix, FormulaMemberDto.class);
            for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                // Only the first entry for the main dimension is used.
                if(formulaMemberDto.getDimNumber().equals(mainDimNumber)){
                    mainMemNumber = formulaMemberDto.getNumber();
                    break;
                }
            }
        }
        return mainMemNumber;
    }

    /**
     * Same rule as checkCurrentRowsRangeHasAccountMember, but every failure returns null instead
     * of throwing.
     */
    public static Long getLeftAccountId(RuleManageRowPojo currentRowPojo, IModelCacheHelper iModelCacheHelper) {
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

        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {

            Member accountMember = iModelCacheHelper.getMember(
                    SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());

            Long itemDatasetIdLong = accountMember.getDatasetId();
            // The first member fixes both the dataset and the returned id. Later members are only
            // compared against that dataset.
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else {
                if (!datasetIdLong.equals(itemDatasetIdLong)) {
                    return null;
                }
            }

        }
        return accountMemberIdLong;
    }

    /**
     * 该方法校验的是当前这一行的“适用范围”的所有科目成员 是否 属于同一个数据集。
     */
    public static Long checkCurrentRowsRangeHasAccountMember(ModelPojo modelPojo, RuleManageRowPojo currentRowPojo, IModelCacheHelper modelCacheHelper) {

        // The null check on currentRowPojo inside the predicate means a null row finds no index
        // and returns at 117, before currentRowPojo is dereferenced below.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(modelPojo.getRuleManageRowPojoList(),
                item -> item != null && currentRowPojo != null && currentRowPojo.getIdString().equals(item.getIdString()));

        if (targetIndexInteger == null) {
            return null;
        }
        // Messages use a 1-based row number, so index 0 is reported as row 1.
        Integer orderNumberInteger = targetIndexInteger + 1;

        RuleRangePojo ruleRangePojo = LambdaUtils
                .getTarget(currentRowPojo.getRuleRangePojoList(),
                        item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。",
                    "RuleErrorInfo_37",  "epm-eb-formplugin", orderNumberInteger));
        }

        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {

            Member accountMember = modelCacheHelper.getMember(
                    SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());

            Long itemDatasetIdLong = accountMember.getDatasetId();
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else {
                if (!datasetIdLong.equals(itemDatasetIdLong)) {
                    throw new KDBizException(ResManager.loadResFormat("请检查第%1行规则适用范围中的所有科目成员是否属于同一个数据集。",
                            "RuleErrorInfo_38","epm-eb-formplugin", orderNumberInteger));
                }
            }

        }

        return accountMemberIdLong;
    }

    /**
     * Throws KDBizException on the first row that breaks a rule. Rows already checked may have had
     * their order number filled in by then.
     */
    public static void checkScopeOfMember(ModelPojo modelPojo, IModelCacheHelper modelCache) {

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        // All datasets of the model are loaded once per call and reused to turn relation-function
        // dataset numbers into ids.
        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {

            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);

            // Null rows and read-only rows are never validated.
            if (ruleManageRowPojo != null && !Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                // 序号缺失时按行位置补齐
                if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                    ruleManageRowPojo.setOrderNumberInteger(i + 1);
                }

                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

                // Items 0 and 1 are never checked, and the right side is scanned from index 2. A
                // row needs at least three items before anything is compared.
                if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                    continue;
                }

                // 该行的左侧科目成员相关的维度
                String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);

                // The left account's dataset fixes the reference dimension set. Account itself is
                // removed so that only the other dimensions are compared.
                Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
                Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(mainAccountMember.getDatasetId());
                Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
                dimensionMap.forEach((k, v) -> {
                    if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                        leftDimensionMap.put(k, v);
                    }
                });
                Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
                Long leftMemberDatasetIdLong = mainAccountMember.getDatasetId();

                for (int j = 2; j < formulaPojoList.size(); j++) {
                    FormulaPojo formulaPojo = formulaPojoList.get(j);

                    // Only plain member items and YearValue function calls can bring in another
                    // dataset. Every other item type is skipped.
                    boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                            && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());

                    if (!"member".equals(formulaPojo.getTypeString()) && !yearValueFunc) {
                        continue;
                    }

                    // When the row's own dimension is Account, the item's number is the account.
                    // Otherwise the account comes from the item's Account entry among its non-main
                    // members, or is null.
                    String rightAccountMemberNumberString = LambdaUtils.get(() -> {

                        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                            return formulaPojo.getNumberString();
                        }

                        FormulaMembPojo accountFormulaMembPojo = LambdaUtils
                                .getTarget(formulaPojo.getNotMainMemberList(),
                                        item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                        if (accountFormulaMembPojo == null) {
                            return null;
                        }
                        return accountFormulaMembPojo.getNumberString();

                    });

                    // For YearValue, the account operand is sub-formula 2, so the function needs
                    // at least three sub-formulas. The value found at 197 is kept when the lookup
                    // here finds nothing.
                    if(yearValueFunc){
                        FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                        //如果左侧维度也是科目，则mainMemberString就是对应的科目ID
                        if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
                            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                                    null, IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
                            if(member != null){
                                rightAccountMemberNumberString = member.getNumber();
                            }
                        }else{
                            //如果左侧维度不是科目，那么应该获取右侧的全维度表达式
                            List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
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
                        } else {
                            checkRelationFunDimInDataset(modelCache, ruleManageRowPojo,
                                    formulaPojo, mainAccountMember, formulaPojoList, j);
                        }
                        continue;
                    }

                    Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                            null, rightAccountMemberNumberString);
                    // An account number that resolves to no member falls back to checking the
                    // relation functions against the left account's dataset.
                    if (rightAccountMember == null) {
                        checkRelationFunDimInDataset(modelCache, ruleManageRowPojo,
                                formulaPojo, mainAccountMember, formulaPojoList, j);
                        continue;
                    }
                    Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();

                    checkRelationFunDimInDataset(modelCache, ruleManageRowPojo,
                            formulaPojo, rightAccountMember, formulaPojoList, j);

                    Set<String> collectRelationFunDims = collectRelationFunDims(modelCache, formulaPojo, formulaPojoList, j);
                    // A relation function that already limits the Account dimension conflicts with
                    // an account named on the right side, so this combination is rejected.
                    if(collectRelationFunDims.contains(SysDimensionEnum.Account.getNumber())){
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则关系函数已配置成员范围的维度不能在右式再指定成员。",
                                "RuleErrorInfo_98", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }

                    // When both accounts share a dataset, no dimension gap can exist. Only a
                    // relation function that points at a different dataset still needs the
                    // cross-dataset check.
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

                    Map<String, Dimension> rdimensionMap = modelCache.getDimensionMap(rightAccountMember.getDatasetId());
                    Map<String, Dimension> notMainDimensionMap = new HashMap<>(16);
                    rdimensionMap.forEach((k,v) -> {
                        if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                            notMainDimensionMap.put(k, v);
                        }
                    });
                    Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
                    Collection<String> intersectionNumberStringSet = CollectionUtils
                            .intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);

                    //year_value函数不校验右式数据集多出的维度
                    if (!yearValueFunc && notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {

                        Collection<String> subtractNumberStringSet = CollectionUtils
                                .subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);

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
                        Collection<String> unsetDimNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, coveredDimSet);
                        if (CollectionUtils.isNotEmpty(unsetDimNumberStringSet)) {
                            // Sorting the "name(number)" pieces keeps the message text the same
                            // whatever order the HashMap iterates in.
                            String dimensionString = notMainDimensionMap.entrySet().stream()
                                    .filter(entry -> unsetDimNumberStringSet.contains(entry.getKey()))
                                    .map(entry -> StrUtils.format("{}({})",
                                            entry.getValue().getName(), entry.getValue().getNumber()))
                                    .sorted()
                                    .collect(Collectors.joining(","));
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

                    // Same example from the other side: C exists only in the left dataset, so it
                    // must have members in the row's applicable range or a range in a relation
                    // function.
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
                        coveredDimSet.addAll(collectRelationFunDims);
                        Collection<String> unsetDimensionNumberStringSet = CollectionUtils
                                .subtract(subtractNumberStringSet, coveredDimSet);
                        if (CollectionUtils.isNotEmpty(unsetDimensionNumberStringSet)) {
                            String dimensionString = leftDimensionMap.entrySet().stream()
                                    .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                                    .map(entry -> StrUtils.format("{}({})",
                                            entry.getValue().getName(), entry.getValue().getNumber()))
                                    .sorted()
                                    .collect(Collectors.joining(","));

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

}
