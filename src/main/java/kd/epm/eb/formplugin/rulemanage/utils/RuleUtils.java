/*
 * Static helpers for the rule matrix page. They derive facts from a RuleManageRowPojo, such as its
 * left-side account member, that member's dataset, the execution-range options and the text
 * formula. They also turn rows into eb_bizruleset objects and persist them, flip release status,
 * register and clear eb_rulemutex entries, and run checks that report through an IFormView. Model
 * data always comes from ModelCacheContext.getOrCreate, keyed by a model id. checkAndReorganize
 * fills in missing row order numbers, which getRuleGatherPojo then writes to seq;
 * saveRuleGatherPojo only saves what getRuleGatherPojo built.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import java.math.BigInteger;
import java.util.UUID;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfigEnum;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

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
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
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
        // Collecting into a Set visits each dataset once, even when it holds many rules; datasets
        // with no rule in the model are not touched.
        Set<Long> datasetIds = QueryServiceHelper.query("eb_bizruleset", "dataset", new QFilter("model", "=", modelId).toArray())
                .stream().map(rule -> rule.getLong("dataset")).collect(Collectors.toSet());
        for (Long datasetId : datasetIds) {
            Set<String> dimNumbers = modelCache.getDimensionList(datasetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // All of the dataset's dimension numbers are passed, not only the newly added
            // dimension.
            RuleRelationService.getInstance().addDimensionNoneMember2UseScope(modelId, datasetId, dimNumbers);
        }
        // Runs once for the whole model, after every dataset's use scope has been updated.
        RuleRelationService.getInstance().updateRuleDimExternal(modelId);
    }

    /**
     * 视图编码；视图为空或不属于该维度时返回 null。
     */
    public static String getViewNumber(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        // The short-circuit order keeps getView from being called on a null dimension or with a
        // null id.
        View view = dimension == null || viewId == null ? null : dimension.getView(viewId);
        return view == null ? null : view.getNumber();
    }

    /**
     * 规则各维度所用的视图编码（维度编码 → 视图编码），取维度的第一个视图。
     */
    public static Map<String, String> getRuleViewMap(IModelCacheHelper modelCache, Map<String, Set<Long>> dimViewMap) {
        Map<String, String> ruleView = new LinkedHashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : dimViewMap.entrySet()) {
            // Dimensions with an empty view set are left out of the result rather than mapped to
            // null. A dimension whose chosen view is not found still gets a null value.
            if (!entry.getValue().isEmpty()) {
                // With several ids, the pick follows the set's iteration order. The LinkedHashMap
                // keeps the input map's dimension order.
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
        // The left side is item 0 of the formula list. An empty or null list skips the first two
        // steps and falls back to the use scope.
        FormulaPojo left = formulaPojoList == null || formulaPojoList.isEmpty() ? null : formulaPojoList.get(0);
        // Step 1: when the rule's own dimension is the account dimension, the left item's number
        // is itself the account member.
        if (left != null && account.equals(ruleManageRowPojo.getDimensionNumberString())) {
            return left.getNumberString();
        }
        if (left != null && left.getNotMainMemberList() != null) {
            // Step 2: the first account entry among the left item's other members wins.
            for (FormulaMembPojo member : left.getNotMainMemberList()) {
                if (account.equals(member.getDimNumber())) {
                    return member.getNumberString();
                }
            }
        }
        if (ruleManageRowPojo.getRuleRangePojoList() != null) {
            // Step 3: the first account range with at least one member supplies its first member.
            // For example, ranges [Entity:{E1}, Account:{A05,A06}] give A05.
            for (RuleRangePojo range : ruleManageRowPojo.getRuleRangePojoList()) {
                List<RuleRangMemberPojo> members = range.getRuleRangMemberPojoList();
                if (account.equals(range.getNumberString()) && members != null && !members.isEmpty()) {
                    return members.get(0).getNumberString();
                }
            }
        }
        // Reached only when no step found an account member.
        return null;
    }

    /**
     * 左等式科目成员所在的数据集。
     */
    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // A member missing from the model cache yields a null dataset id rather than an exception.
        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, getLeftAccountNumberString(ruleManageRowPojo));
        return member == null ? null : member.getDatasetId();
    }

    /**
     * 公式项 uuid 所引用的科目成员所在的数据集；公式项不引用科目时返回 null。
     */
    public static Long getRangeDatasetId(String uuidString, RuleManageRowPojo ruleManageRowPojo) {
        // The item is also searched for in nested sub-formulas, not only in the top-level list.
        FormulaPojo formulaPojo = findFormulaPojo(ruleManageRowPojo.getFormulaPojoList(), uuidString);
        if (formulaPojo == null) {
            return null;
        }
        String account = SysDimensionEnum.Account.getNumber();
        // The main member counts only when the item's main dimension is the account dimension.
        String accountNumber = account.equals(formulaPojo.getMainDimNumber()) ? formulaPojo.getMainMemberNumberString() : null;
        if (accountNumber == null && formulaPojo.getNotMainMemberList() != null) {
            for (FormulaMembPojo member : formulaPojo.getNotMainMemberList()) {
                // There is no break, so when several other members are accounts, the last one is
                // used.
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
        // Depth-first search: each item is checked before its sub-formulas, and the first match in
        // that order is returned.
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
        // The LinkedHashMap keeps the options in the order ALL, LEAF, NOTLEAF, with keys equal to
        // the option values. New pojos are built on every call, so a caller may change them
        // without affecting other callers.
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
        // A fresh list holding the map's values in the same order.
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /**
     * 默认执行范围：第一个可选的执行范围。
     */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        // The list must not be null. A null disabled flag counts as enabled.
        for (ExecuterangePojo pojo : ruleManageRowPojo.getExecuterangePojoList()) {
            if (!Boolean.TRUE.equals(pojo.getDisabledBoolean())) {
                return pojo.getValueString();
            }
        }
        // Falls back to LEAF when the list is empty or every option is disabled, even if LEAF
        // itself is disabled in that case.
        return LeafFeature.LEAF.name();
    }

    /**
     * 前端当前选中的规则行（ModelPojo.focusIdString），没有时返回 null。
     */
    public static RuleManageRowPojo getFocusRuleManageRowPojo(ModelPojo modelPojo) {
        // A null focus id returns null.
        return getFocusRuleManageRowPojo(modelPojo.getFocusIdString(), modelPojo);
    }

    public static RuleManageRowPojo getFocusRuleManageRowPojo(String idString, ModelPojo modelPojo) {
        if (idString == null || modelPojo.getRuleManageRowPojoList() == null) {
            return null;
        }
        // Linear scan; the first row with an equal id is returned.
        for (RuleManageRowPojo row : modelPojo.getRuleManageRowPojoList()) {
            if (idString.equals(row.getIdString())) {
                return row;
            }
        }
        return null;
    }

    /** 名称(编码) */
    public static String formatNameAndNum(String name, String number) {
        // For example, ("Sales", "A01") gives Sales(A01); a null part is written as the text null.
        return name + "(" + number + ")";
    }

    /**
     * 每行按其度量成员重取执行范围；当前执行范围不再可选时取默认执行范围。
     */
    public static void setExecuterangePojoList(ModelPojo modelPojo) {
        if (modelPojo.getRuleManageRowPojoList() == null) {
            return;
        }
        for (RuleManageRowPojo row : modelPojo.getRuleManageRowPojoList()) {
            List<ExecuterangePojo> executeranges = RuleJsUtils.getExecuterangePojoList(row);
            row.setExecuterangePojoList(executeranges);
            // usable ends true only if the current value equals some option that is not disabled.
            // For example, NOTLEAF stays when its option is enabled, and is replaced when it is
            // disabled or missing from the new list.
            boolean usable = false;
            for (ExecuterangePojo executerange : executeranges) {
                usable |= executerange.getValueString().equals(row.getExecuterangeString()) && !Boolean.TRUE.equals(executerange.getDisabledBoolean());
            }
            if (!usable) {
                // defaultExecuterangeString reads the list just stored on the row, so the setter
                // above must run first.
                row.setExecuterangeString(defaultExecuterangeString(row));
            }
        }
    }

    /**
     * 取值函数改变后，函数所选的维度（左等式数据集中的、规则所属维度以外的）加入适用范围。
     * 页面缓存中记有当前公式项（currentFormulaPojo）时只看该函数。
     */
    public static void handleRuleFunctionChangeAddRuleRange(RuleManageRowPojo ruleManageRowPojo, IPageCache pageCache) {
        // The range list and the formula list must both be non-null; the range list is changed in
        // place.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // Only dimensions of the dataset behind the left account member qualify.
        Set<String> leftDims = modelCache.getDimensionList(getLeftDataSetIdLong(ruleManageRowPojo)).stream()
                .map(BaseCache::getNumber).collect(Collectors.toSet());
        Set<String> rangeDims = new HashSet<>(16);
        // Seeded with the dimensions already in the use scope, so none of them is added twice.
        ruleManageRowPojo.getRuleRangePojoList().forEach(range -> rangeDims.add(range.getNumberString()));
        String current = pageCache.get("currentFormulaPojo");
        for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
            // Skips items that are not functions; when a current item is cached, it also skips
            // every function with another uuid. Only top-level items are scanned, not
            // sub-formulas.
            if (!"function".equals(formulaPojo.getTypeString()) || current != null && !current.equals(formulaPojo.getUuidString())) {
                continue;
            }
            IRuleFunction function = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCache, formulaPojo);
            // Both dimension slots of the function are checked. For example, DIMENSIONLIST Entity
            // and DIMENSIONLIST2 Entity add Entity only once.
            for (String key : new String[]{FunctionItemEnum.DIMENSIONLIST.getKey(), FunctionItemEnum.DIMENSIONLIST2.getKey()}) {
                String dimNumber = (String) function.getValue(key);
                // rangeDims.add is last in the chain, so it records only dimensions that passed
                // the other tests, and it returns false for ones already present.
                if (dimNumber == null || !leftDims.contains(dimNumber) || dimNumber.equals(ruleManageRowPojo.getDimensionNumberString())
                        || !rangeDims.add(dimNumber)) {
                    continue;
                }
                Dimension dimension = modelCache.getDimension(dimNumber);
                RuleRangePojo range = new RuleRangePojo();
                range.setIdString(ObjUtils.getString(dimension.getId()));
                range.setNumberString(dimNumber);
                range.setNameString(dimension.getName());
                // Added ranges are optional and start without a member list set.
                range.setNecessaryBoolean(false);
                ruleManageRowPojo.getRuleRangePojoList().add(range);
            }
        }
    }

    /**
     * 公式项中主维度以外的成员按维度顺序排列。
     */
    public static void sortFormulaPojo(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        if (formulaPojo.getNotMainMemberList() == null) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // Sorted by dimension seq, with dimensions missing from the cache placed last via
        // Long.MAX_VALUE. List.sort is stable, so equal seqs keep their order. For example, Period
        // seq 5, Entity seq 2 and an unknown X sort as Entity, Period, X.
        formulaPojo.getNotMainMemberList().sort(Comparator.comparingLong(member -> {
            Dimension dimension = modelCache.getDimension(member.getDimNumber());
            return dimension == null ? Long.MAX_VALUE : dimension.getSeq();
        }));
    }

    /**
     * 保存前整理并校验规则行：补上行号；公式须有左等式成员、等号和右等式；
     * 再校验适用范围成员、年初初值的维度和跨视图。
     */
    public static void checkAndReorganize(OpenRulePojo openRulePojo, ModelPojo modelPojo) {
        List<RuleManageRowPojo> rows = modelPojo.getRuleManageRowPojoList();
        // The model cache is taken from the first row below, so this early return also avoids
        // indexing an empty list.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            RuleManageRowPojo row = rows.get(i);
            // Only missing order numbers are filled, using the 1-based position: row 3 without a
            // number gets 3, while existing numbers are kept.
            if (row.getOrderNumberInteger() == null) {
                row.setOrderNumberInteger(i + 1);
            }
            List<FormulaPojo> formula = row.getFormulaPojoList();
            // The first row that fails stops the whole check with its order number in the message,
            // so later rows are not reported.
            if (formula == null || formula.size() < 3 || !"member".equals(formula.get(0).getTypeString())) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的公式不完整，请检查。", "RuleUtils_3", "epm-eb-formplugin", row.getOrderNumberInteger()));
            }
        }
        // All rows are taken to belong to the first row's model.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(rows.get(0).getModelIdLongString()));
        // The three model-wide checks run only after every row has passed the formula check.
        RuleJsUtils.checkScopeOfMember(modelPojo, modelCache);
        RuleJsUtils.checkYearValueDimContainLeftDataSet(modelPojo);
        RuleJsUtils.checkDifferentView(modelPojo, modelCache);
    }

    /**
     * 规则行转为待保存的规则（eb_bizruleset），只读行不保存。适用范围存为
     * [{"dimensionNumber":..,"memberList":[{"number":..,"scope":..}]}]，公式存为公式项的 JSON。
     */
    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> rows) {
        List<DynamicObject> rules = new ArrayList<>(rows.size());
        for (RuleManageRowPojo row : rows) {
            // Read-only rows are skipped, so the result may hold fewer objects than there are
            // rows.
            if (Boolean.TRUE.equals(row.getReadOnlyBoolean())) {
                continue;
            }
            Long id = ObjUtils.getLong(row.getIdString());
            // An existing rule is updated in place; otherwise a new object keeps the row's id.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(id, "eb_bizruleset");
            if (rule == null) {
                rule = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
                rule.set("id", id);
            }
            rule.set("number", row.getNumberString());
            rule.set("name", row.getShowNameString());
            rule.set("model", ObjUtils.getLong(row.getModelIdLongString()));
            // bizctrlrangeid and, further down, bizctrlrange both receive the business model id.
            rule.set("bizctrlrangeid", ObjUtils.getLong(row.getBusinessModelIdLongString()));
            // 主维度存维度 id
            rule.set("maindimension", ModelCacheContext.getOrCreate(ObjUtils.getLong(row.getModelIdLongString())).getDimension(row.getDimensionNumberString()).getId());
            // Enabled rows are stored with status 1; all others, false or null, with 0.
            rule.set("status", Boolean.TRUE.equals(row.getEnableBoolean()) ? "1" : "0");
            // The order number comes from the row; checkAndReorganize fills it in when it is
            // missing.
            rule.set("seq", row.getOrderNumberInteger());
            rule.set("executerange", row.getExecuterangeString());
            // The dataset is derived from the left account member, not read from the row.
            rule.set("dataset", getLeftDataSetIdLong(row));
            rule.set("usescope", JsonUtils.getJsonString(getUseScope(row)));
            rule.set("bizctrlrange", ObjUtils.getLong(row.getBusinessModelIdLongString()));
            rule.set("formulajson", JsonUtils.getJsonString(row.getFormulaPojoList()));
            rule.set("formula", getFormulaString(row));
            // ruleview stays null when the row has no view map, instead of storing the JSON of
            // null.
            rule.set("ruleview", row.getRuleView() == null ? null : JsonUtils.getJsonString(row.getRuleView()));
            rules.add(rule);
        }
        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(rules);
        return ruleGatherPojo;
    }

    private static List<Map<String, Object>> getUseScope(RuleManageRowPojo row) {
        List<Map<String, Object>> useScope = new ArrayList<>(8);
        // A null range list saves as an empty JSON array.
        if (row.getRuleRangePojoList() == null) {
            return useScope;
        }
        for (RuleRangePojo range : row.getRuleRangePojoList()) {
            List<Map<String, Object>> members = new ArrayList<>(4);
            // A range with no member list still saves, with an empty memberList.
            if (range.getRuleRangMemberPojoList() != null) {
                for (RuleRangMemberPojo member : range.getRuleRangMemberPojoList()) {
                    // The LinkedHashMap keeps number before scope in the JSON.
                    Map<String, Object> condition = new LinkedHashMap<>(2);
                    condition.put("number", member.getNumberString());
                    condition.put("scope", member.getScopeString());
                    members.add(condition);
                }
            }
            Map<String, Object> dim = new LinkedHashMap<>(2);
            dim.put("dimensionNumber", range.getNumberString());
            dim.put("memberList", members);
            useScope.add(dim);
        }
        return useScope;
    }

    /**
     * 规则公式的文本：左等式的维度成员写成 [维度.成员,...]，右等式的成员写成 [维度.成员]，其余公式项取其显示值，
     * 如 [Account.A01] = [Account.A03]*2。
     */
    private static String getFormulaString(RuleManageRowPojo row) {
        StringBuilder sb = new StringBuilder();
        List<FormulaPojo> formula = row.getFormulaPojoList();
        // The formula list must not be null. For [A01] = [A03]*2 on Account, the items are member,
        // equals, member, then a value item. Index 1 prints as " = " whatever its value, and
        // non-member items elsewhere print their own value.
        for (int i = 0; i < formula.size(); i++) {
            FormulaPojo item = formula.get(i);
            if (!"member".equals(item.getTypeString())) {
                sb.append(i == 1 ? " = " : item.getValueString());
                continue;
            }
            List<String> members = new ArrayList<>(4);
            // Every member item starts with the rule's own dimension and the item's number, then
            // adds its other members. For example, A01 with Entity.E1 gives
            // [Account.A01,Entity.E1].
            members.add(row.getDimensionNumberString() + "." + item.getNumberString());
            if (item.getNotMainMemberList() != null) {
                for (FormulaMembPojo member : item.getNotMainMemberList()) {
                    members.add(member.getDimNumber() + "." + member.getNumberString());
                }
            }
            sb.append('[').append(String.join(",", members)).append(']');
        }
        return sb.toString();
    }

    public static void saveRuleGatherPojo(RuleGatherPojo ruleGatherPojo) {
        // Skips the save call when every row was read-only or there were no rows.
        if (!ruleGatherPojo.getRuleDojList().isEmpty()) {
            SaveServiceHelper.save(ruleGatherPojo.getRuleDojList().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 规则定制配置（definedconfig）中 configEnum 所指的一项改为 ruleDefinedConfig 中的值，其余项不变。
     */
    public static void saveRuleDefinedConfig(List<Long> ruleIds, RuleDefinedConfig ruleDefinedConfig, RuleDefinedConfigEnum configEnum) {
        // Only id and definedconfig are loaded, which is all this method changes.
        DynamicObject[] rules = BusinessDataServiceHelper.load("eb_bizruleset", "id,definedconfig", new QFilter("id", "in", ruleIds).toArray());
        for (DynamicObject rule : rules) {
            RuleDefinedConfig config = JsonUtils.readValue(rule.getString("definedconfig"), RuleDefinedConfig.class);
            // A rule whose stored config reads as null starts from a new RuleDefinedConfig.
            if (config == null) {
                config = new RuleDefinedConfig();
            }
            switch (configEnum) {
                case SHREK_PAGE_TYPE:
                    config.setShrekPageTypeConfig(ruleDefinedConfig.getShrekPageTypeConfig());
                    break;
                case SHREK_REALNUMCALC:
                    config.setShrekRealNumCalc(ruleDefinedConfig.getShrekRealNumCalc());
                    break;
                // Every enum value not listed above lands here and copies the algoExecOlapRule
                // setting.
                default:
                    config.setAlgoExecOlapRule(ruleDefinedConfig.getAlgoExecOlapRule());
            }
            rule.set("definedconfig", JsonUtils.getJsonString(config));
        }
        // All loaded rules are saved in one call.
        SaveServiceHelper.save(rules);
    }

    /** 规则编码，以逗号连接 */
    public static String getRuleNumStr(QFilter qFilter) {
        // Numbers follow the query's row order, for example R01,R02; no match gives an empty
        // string.
        return QueryServiceHelper.query("eb_bizruleset", "number", qFilter.toArray()).stream()
                .map(rule -> rule.getString("number")).collect(Collectors.joining(","));
    }

    public static void deleteRule(Long modelId, Set<Long> ruleIds) {
        // An empty id set returns without a delete; a null set throws NullPointerException here.
        if (ruleIds.isEmpty()) {
            return;
        }
        // The model filter limits the delete to rules of that model, even if ids of other models
        // are passed.
        DeleteServiceHelper.delete("eb_bizruleset", new QFilter("model", "=", modelId).and("id", "in", ruleIds).toArray());
    }

    /**
     * 登记编辑中的规则（eb_rulemutex），登记过的规则不能再被选来编辑。
     */
    public static void setRuleMutexPojoList(Map<Long, String> ruleIdAndNumberMap) {
        // Already registered ids are read first, so only missing ones are inserted, and nothing is
        // saved when all are present.
        Set<Long> registered = QueryServiceHelper.query("eb_rulemutex", "rule", new QFilter("rule", "in", ruleIdAndNumberMap.keySet()).toArray())
                .stream().map(row -> row.getLong("rule")).collect(Collectors.toSet());
        List<DynamicObject> mutexes = new ArrayList<>(ruleIdAndNumberMap.size());
        for (Map.Entry<Long, String> entry : ruleIdAndNumberMap.entrySet()) {
            // For example, {1:R01, 2:R02} with rule 1 already registered inserts only rule 2 with
            // number R02.
            if (!registered.contains(entry.getKey())) {
                DynamicObject mutex = BusinessDataServiceHelper.newDynamicObject("eb_rulemutex");
                mutex.set("rule", entry.getKey());
                mutex.set("number", entry.getValue());
                mutexes.add(mutex);
            }
        }
        if (!mutexes.isEmpty()) {
            SaveServiceHelper.save(mutexes.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 打开规则矩阵。
     */
    public static void openRule(IFormView view, OpenRulePojo openRulePojo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RuleManagePlugin3.FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The pojo is passed as JSON under RuleManagePlugin3.OPEN_RULE_PARAM.
        showParameter.setCustomParam(RuleManagePlugin3.OPEN_RULE_PARAM, JsonUtils.getJsonString(openRulePojo));
        view.showForm(showParameter);
    }

    /** 发布：规则状态改为已发布（1） */
    public static void release(List<Long> ruleIds) {
        // Only rules found by id are changed; ids with no matching rule are ignored.
        DynamicObject[] rules = BusinessDataServiceHelper.load("eb_bizruleset", "id,status", new QFilter("id", "in", ruleIds).toArray());
        for (DynamicObject rule : rules) {
            rule.set("status", "1");
        }
        SaveServiceHelper.save(rules);
    }

    /** 发布后，业务模型下的模板按已发布的规则计算：丢弃业务模型的规则缓存，下次重新读取 */
    public static void syncRuleReleaseBindTemplate(RuleReleasePojo ruleReleasePojo, List<Long> ruleIds, String traceId) {
        // Clears the whole business model's cache in one call rather than rule by rule.
        RuleCacheService.getInstance().clearCache(ruleReleasePojo.getBusinessModelIdLong());
    }

    /** 取消发布：规则状态改为未发布（0） */
    public static void cancelRelease(List<Long> ruleIds) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("eb_bizruleset", "id,status", new QFilter("id", "in", ruleIds).toArray());
        for (DynamicObject rule : rules) {
            rule.set("status", "0");
        }
        SaveServiceHelper.save(rules);
    }

    /** 清除规则的编辑登记（eb_rulemutex），规则可再被选来编辑 */
    public static void removeRuleMutexPojoList(Long modelId, List<Long> ruleIds) {
        DeleteServiceHelper.delete("eb_rulemutex", new QFilter("rule", "in", ruleIds).toArray());
    }

    /**
     * 规则适用范围的重叠：两条规则公式左边共有的每一维成员都有交集时，二者计算同一批单元格。
     * 有重叠时在界面上提示；没有界面时抛出。
     */
    public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList, IFormView view) {
        List<String> overlaps = new ArrayList<>(4);
        // Each unordered pair is tested once because j starts after i, so 4 rules take 6
        // comparisons. An overlapping pair is reported as R01/R02.
        for (int i = 0; i < ruleDtoList.size(); i++) {
            for (int j = i + 1; j < ruleDtoList.size(); j++) {
                if (isOverlap(ruleDtoList.get(i).getLeftMembers(), ruleDtoList.get(j).getLeftMembers())) {
                    overlaps.add(ruleDtoList.get(i).getNumber() + "/" + ruleDtoList.get(j).getNumber());
                }
            }
        }
        if (overlaps.isEmpty()) {
            return;
        }
        String msg = ResManager.loadResFormat("规则范围存在重叠：%1", "RuleUtils_10", "epm-eb-formplugin", String.join(",", overlaps));
        // Without a view the overlap is an error; with one it is only a tip, and the method
        // returns normally.
        if (view == null) {
            throw new KDBizException(msg);
        }
        view.showTipNotification(msg);
    }

    private static boolean isOverlap(Map<String, Set<String>> left1, Map<String, Set<String>> left2) {
        // A rule with no left members never counts as overlapping.
        if (left1 == null || left2 == null || left1.isEmpty() || left2.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, Set<String>> entry : left1.entrySet()) {
            // Dimensions present in only one rule do not limit the overlap. For example,
            // {Account:{A,B}, Entity:{E1}} and {Account:{B}} overlap on Account.B, while
            // {Account:{A}} and {Account:{C}} do not. Two rules that share no dimension count as
            // overlapping.
            Set<String> other = left2.get(entry.getKey());
            if (other != null && other.stream().noneMatch(entry.getValue()::contains)) {
                return false;
            }
        }
        return true;
    }

    /** 规则的放大倍数：公式左边各维成员数之积；左边没有成员时为 null */
    public static RuleEnlargePojo getRuleEnlargePojo(RuleDto ruleDto) {
        if (ruleDto.getLeftMembers() == null || ruleDto.getLeftMembers().isEmpty()) {
            return null;
        }
        // BigInteger keeps the product exact where a long could overflow. For example, 3 accounts
        // × 4 entities × 12 periods gives 144, and any empty member set makes the product 0.
        BigInteger times = BigInteger.ONE;
        for (Set<String> members : ruleDto.getLeftMembers().values()) {
            times = times.multiply(BigInteger.valueOf(members.size()));
        }
        RuleEnlargePojo pojo = new RuleEnlargePojo();
        pojo.setMagnificationTimesBigInteger(times);
        return pojo;
    }

    /** 列出体系中各规则的放大倍数，从大到小 */
    public static void checkRuleEnlarge(IFormView view, Long modelId) {
        List<RuleDto> rules = RuleService.getInstance().listRule(new QFilter("model", "=", modelId), true, null);
        Map<String, BigInteger> times = new LinkedHashMap<>(16);
        for (RuleDto rule : rules) {
            RuleEnlargePojo pojo = getRuleEnlargePojo(rule);
            // Rules without left members are listed with 0.
            times.put(rule.getNumber(), pojo == null ? BigInteger.ZERO : pojo.getMagnificationTimesBigInteger());
        }
        // Sorted largest first; the stream sort is stable, so ties keep the rule order from
        // listRule.
        String text = times.entrySet().stream().sorted(Map.Entry.<String, BigInteger>comparingByValue().reversed())
                .map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(", "));
        view.showMessage(ResManager.loadKDString("规则放大倍数", "RuleUtils_11", "epm-eb-formplugin"), text, MessageTypes.Default);
    }

    /**
     * 体系中升级失败的规则（errormsg 不为空）：有时列出它们并返回 true
     */
    public static boolean checkExistErrorBoolean(Long modelId, IFormView view) {
        String errors = QueryServiceHelper.query("eb_bizruleset", "number,errormsg", new QFilter("model", "=", modelId).toArray()).stream()
                .filter(rule -> rule.getString("errormsg") != null && !rule.getString("errormsg").isEmpty())
                .map(rule -> rule.getString("number") + ": " + rule.getString("errormsg")).collect(Collectors.joining("\n"));
        // No message is shown when nothing failed.
        if (errors.isEmpty()) {
            return false;
        }
        view.showMessage(ResManager.loadKDString("以下规则升级失败。", "RuleUtils_12", "epm-eb-formplugin"), errors, MessageTypes.Default);
        return true;
    }

    /** 后台任务的进度窗口：实时任务，十分钟超时，由当前用户运行 */
    public static JobFormInfo getJobFormInfo(Map<String, Object> paramMap, String taskClassName, String caption, CloseCallBack closeCallBack) {
        JobInfo jobInfo = new JobInfo();
        // A fresh random id on every call, so each call describes a separate job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setFailNotify(true);
        jobInfo.setSuccessNotify(true);
        // The job timeout is in milliseconds: 10*60*1000 = 600000.
        jobInfo.setTimeout(10 * 60 * 1000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(paramMap);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The progress form has its own timeout, set apart from the job's.
        jobFormInfo.setTimeout(10000);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }
}
