package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.service.LeafFeature;

/**
 * 规则管理的公共方法
 */
public class RuleUtils {

    private RuleUtils() {
    }

    /**
     * 体系新增维度后，每个有规则的数据集的规则都补上其维度的无成员。
     */
    public static void addDimensionNone(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<Long> datasetIds = QueryServiceHelper.query("eb_bizruleset", "dataset", new QFilter("model", "=", modelId).toArray())
                .stream().map(rule -> rule.getLong("dataset")).collect(Collectors.toSet());
        for (Long datasetId : datasetIds) {
            Set<String> dimNumbers = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            RuleRelationService.getInstance().addDimensionNoneMember2UseScope(modelId, datasetId, dimNumbers);
        }
        RuleRelationService.getInstance().updateRuleDimExternal(modelId);
    }

    /**
     * 视图编码；视图为空或不属于该维度时返回 null。
     */
    public static String getViewNumber(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        View view = dimension == null || viewId == null ? null : dimension.getView(viewId);
        return view == null ? null : view.getNumber();
    }

    /**
     * 规则各维度所用的视图编码（维度编码 → 视图编码），取维度的第一个视图。
     */
    public static Map<String, String> getRuleViewMap(IModelCacheHelper modelCache, Map<String, Set<Long>> dimViewMap) {
        Map<String, String> ruleView = new LinkedHashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : dimViewMap.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                ruleView.put(entry.getKey(), getViewNumber(modelCache, entry.getKey(), entry.getValue().iterator().next()));
            }
        }
        return ruleView;
    }

    /**
     * 左等式的科目成员编码：规则所属维度为科目时为左等式成员本身；否则为左等式中的科目成员，
     * 左等式不含科目时取适用范围中科目的第一个成员。
     */
    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        String account = SysDimensionEnum.Account.getNumber();
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        FormulaPojo left = formulaPojoList == null || formulaPojoList.isEmpty() ? null : formulaPojoList.get(0);
        if (left != null && account.equals(ruleManageRowPojo.getDimensionNumberString())) {
            return left.getNumberString();
        }
        if (left != null && left.getNotMainMemberList() != null) {
            for (FormulaMembPojo member : left.getNotMainMemberList()) {
                if (account.equals(member.getDimNumber())) {
                    return member.getNumberString();
                }
            }
        }
        if (ruleManageRowPojo.getRuleRangePojoList() != null) {
            for (RuleRangePojo range : ruleManageRowPojo.getRuleRangePojoList()) {
                List<RuleRangMemberPojo> members = range.getRuleRangMemberPojoList();
                if (account.equals(range.getNumberString()) && members != null && !members.isEmpty()) {
                    return members.get(0).getNumberString();
                }
            }
        }
        return null;
    }

    /**
     * 左等式科目成员所在的数据集。
     */
    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, getLeftAccountNumberString(ruleManageRowPojo));
        return member == null ? null : member.getDatasetId();
    }

    /**
     * 公式项 uuid 所引用的科目成员所在的数据集；公式项不引用科目时返回 null。
     */
    public static Long getRangeDatasetId(String uuidString, RuleManageRowPojo ruleManageRowPojo) {
        FormulaPojo formulaPojo = findFormulaPojo(ruleManageRowPojo.getFormulaPojoList(), uuidString);
        if (formulaPojo == null) {
            return null;
        }
        String account = SysDimensionEnum.Account.getNumber();
        String accountNumber = account.equals(formulaPojo.getMainDimNumber()) ? formulaPojo.getMainMemberNumberString() : null;
        if (accountNumber == null && formulaPojo.getNotMainMemberList() != null) {
            for (FormulaMembPojo member : formulaPojo.getNotMainMemberList()) {
                if (account.equals(member.getDimNumber())) {
                    accountNumber = member.getNumberString();
                }
            }
        }
        if (accountNumber == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        Member member = modelCache.getMember(account, null, accountNumber);
        return member == null ? null : member.getDatasetId();
    }

    private static FormulaPojo findFormulaPojo(List<FormulaPojo> formulaPojoList, String uuidString) {
        if (formulaPojoList == null || uuidString == null) {
            return null;
        }
        for (FormulaPojo formulaPojo : formulaPojoList) {
            if (uuidString.equals(formulaPojo.getUuidString())) {
                return formulaPojo;
            }
            FormulaPojo found = findFormulaPojo(formulaPojo.getSubFormulaPojoList(), uuidString);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 执行范围选项：全部、明细、非明细，均可选。
     */
    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        Map<String, ExecuterangePojo> map = new LinkedHashMap<>(4);
        map.put(LeafFeature.ALL.name(), executerange(LeafFeature.ALL, ResManager.loadKDString("全部", "RuleUtils_0", "epm-eb-formplugin")));
        map.put(LeafFeature.LEAF.name(), executerange(LeafFeature.LEAF, ResManager.loadKDString("明细", "RuleUtils_1", "epm-eb-formplugin")));
        map.put(LeafFeature.NOTLEAF.name(), executerange(LeafFeature.NOTLEAF, ResManager.loadKDString("非明细", "RuleUtils_2", "epm-eb-formplugin")));
        return map;
    }

    private static ExecuterangePojo executerange(LeafFeature leafFeature, String label) {
        ExecuterangePojo pojo = new ExecuterangePojo();
        pojo.setValueString(leafFeature.name());
        pojo.setLabelString(label);
        pojo.setDisabledBoolean(false);
        return pojo;
    }

    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /**
     * 默认执行范围：第一个可选的执行范围。
     */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        for (ExecuterangePojo pojo : ruleManageRowPojo.getExecuterangePojoList()) {
            if (!Boolean.TRUE.equals(pojo.getDisabledBoolean())) {
                return pojo.getValueString();
            }
        }
        return LeafFeature.LEAF.name();
    }
}
