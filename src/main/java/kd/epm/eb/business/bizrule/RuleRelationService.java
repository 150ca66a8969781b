/*
 * Keeps rule scopes in step with model dimensions and answers rule/template lookups. The scope
 * column is parsed by readUseScope into a list of condition maps and written back by writeJson.
 * Parse or write failures surface as KDBizException. The bulk methods load all matching rows,
 * change them in memory and save only when something changed, except the dimension-group method,
 * which always saves.
 */
package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 规则与维度范围的关系维护。规则（eb_bizruleset）的适用范围 usescope 是 JSON 数组，
 * 每项为一个维度及其成员：{"dimensionNumber":"Entity","memberList":[{"number":"E01"}]}。
 */
public class RuleRelationService {

    private static final String RULE_ENTITY = "eb_bizruleset";
    /** 内置的维度无成员分组 */
    private static final String DIM_GROUP_ENTITY = "eb_dimensiongroup";
    private static final String NONE_MEMBER_GROUP = "NoneMemberGroup";
    /**
     * Shared Jackson mapper used for both reading and writing scope JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    private RuleRelationService() {
    }

    /**
     * 数据集新增维度后，该数据集上的规则在适用范围中补上新维度的无成员。
     */
    public void addDimensionNoneMember2UseScope(Long modelId, Long dataSetId, Collection<String> dimNumbers) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "id,usescope,maindimension",
                new QFilter("model", "=", modelId).and("dataset", "=", dataSetId).toArray());
        // Collects only the rules whose scope actually gained a dimension, so untouched rules are
        // not saved.
        List<DynamicObject> changed = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            List<Map<String, Object>> useScope = readUseScope(rule.getString("usescope"));
            // Dimension numbers already present in this rule's scope; these are never added twice.
            Set<String> ruleDims = dimNumbers(useScope);
            boolean change = false;
            for (String dimNumber : dimNumbers) {
                // A dimension is skipped when the scope already has it, when the model has no such
                // dimension or it has no none member, or when it is the rule's main dimension.
                Dimension dimension = modelCache.getDimension(dimNumber);
                // 主维度不放进去
                if (ruleDims.contains(dimNumber) || dimension == null || dimension.getNoneNumber() == null
                        || dimension.getId().equals(rule.getLong("maindimension"))) {
                    continue;
                }
                // The new condition follows the scope's JSON shape, for example
                // {"dimensionNumber":"Project","memberList":[{"number":<the dimension's none
                // member>}]}.
                Map<String, Object> member = new LinkedHashMap<>(1);
                member.put("number", dimension.getNoneNumber());
                List<Map<String, Object>> memberList = new ArrayList<>(1);
                memberList.add(member);
                Map<String, Object> condition = new LinkedHashMap<>(2);
                condition.put("dimensionNumber", dimNumber);
                condition.put("memberList", memberList);
                useScope.add(condition);
                change = true;
            }
            if (change) {
                rule.set("usescope", writeJson(useScope));
                changed.add(rule);
            }
        }
        // All changed rules are saved in one call; if none changed, nothing is saved.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 内置的维度无成员分组包含体系每个维度的无成员；分组不存在时新建。
     */
    public void addDimNoneMem2DimGroup(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The group is found by model and the fixed number NoneMemberGroup, so each model has at
        // most the one group this code looks up.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(DIM_GROUP_ENTITY, "id,model,number,entryentity.dimension,entryentity.member",
                new QFilter("model", "=", modelId).and("number", "=", NONE_MEMBER_GROUP).toArray());
        if (group == null) {
            group = BusinessDataServiceHelper.newDynamicObject(DIM_GROUP_ENTITY);
            group.set("model", modelId);
            group.set("number", NONE_MEMBER_GROUP);
        }
        // The dimensions already in the group are collected first so that existing rows keep their
        // member values.
        DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
        Set<String> groupDims = new TreeSet<>();
        for (DynamicObject entry : entries) {
            groupDims.add(entry.getString("dimension"));
        }
        for (Dimension dimension : modelCache.getDimensionList()) {
            // Set.add returns false for a dimension already present, so each dimension with a none
            // member gets exactly one row. Dimensions without a none member get no row.
            if (dimension.getNoneNumber() != null && groupDims.add(dimension.getNumber())) {
                DynamicObject entry = entries.addNew();
                entry.set("dimension", dimension.getNumber());
                entry.set("member", dimension.getNoneNumber());
            }
        }
        // The group is saved even when no row was added, which also persists a newly created
        // group.
        SaveServiceHelper.save(new DynamicObject[]{group});
    }

    /**
     * 规则所涉及的维度（适用范围中的维度编码，逗号分隔）记在规则的 dimensions 字段上。
     */
    public void updateRuleDimExternal(Long modelId) {
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE_ENTITY, "id,usescope,dimensions",
                new QFilter("model", "=", modelId).toArray());
        for (DynamicObject rule : rules) {
            // The TreeSet sorts the numbers, so a scope with Version and Account stores
            // "Account,Version". An empty or blank scope stores an empty string.
            rule.set("dimensions", String.join(",", dimNumbers(readUseScope(rule.getString("usescope")))));
        }
        // Nothing is saved when the model has no rules.
        if (rules.length > 0) {
            SaveServiceHelper.save(rules);
        }
    }

    /**
     * 旧格式的维度组合文本（"维度:成员,维度:成员"）转为 JSON 数组 [{"dimNumber":..,"number":..}]。
     */
    /**
     * 分析模板下的规则：与模板同一数据集的规则
     */
    public List<Long> listRuleByTemplateId(Long templateId) {
        // If the template is not found, an empty list is returned.
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "dataset", new QFilter("id", "=", templateId).toArray());
        List<Long> ruleIds = new ArrayList<>(16);
        if (template != null) {
            QueryServiceHelper.query(RULE_ENTITY, "id", new QFilter("dataset", "=", template.getLong("dataset")).toArray())
                    .forEach(rule -> ruleIds.add(rule.getLong("id")));
        }
        return ruleIds;
    }

    /**
     * 规则 id → 它引用的模板 id（eb_bizruleset.applytemplate），没有引用模板的规则不在其中
     */
    public Map<Long, Set<Long>> listTemplateIdByRule(Long modelId, Set<Long> ruleIds) {
        // ruleIds must be non-null, because its size sets the map's initial capacity.
        Map<Long, Set<Long>> templateMap = new LinkedHashMap<>(ruleIds.size());
        // An applytemplate of 0 means no template, so such rules get no entry. Each remaining row
        // adds its template to a sorted set under its rule id.
        QueryServiceHelper.query(RULE_ENTITY, "id,applytemplate", new QFilter("model", "=", modelId).and("id", "in", ruleIds).toArray())
                .stream().filter(rule -> rule.getLong("applytemplate") != 0L)
                .forEach(rule -> templateMap.computeIfAbsent(rule.getLong("id"), k -> new TreeSet<>()).add(rule.getLong("applytemplate")));
        return templateMap;
    }

    /**
     * 引用这些模板的规则（eb_bizruleset.applytemplate）
     */
    public List<Long> listRuleByApplyTemplateId(Set<Long> templateIds) {
        List<Long> ruleIds = new ArrayList<>(16);
        // Rules are matched by template alone, across all models.
        QueryServiceHelper.query(RULE_ENTITY, "id", new QFilter("applytemplate", "in", templateIds).toArray())
                .forEach(rule -> ruleIds.add(rule.getLong("id")));
        return ruleIds;
    }

    /**
     * Splits the text on commas and each pair at its first colon, trimming both sides.
     * "Entity:E01,Account:A1" becomes
     * [{"dimNumber":"Entity","number":"E01"},{"dimNumber":"Account","number":"A1"}]. Pairs with no
     * colon, or a colon in first position, are dropped. The input must not be null.
     */
    public String changeStr(String dimensionText) {
        List<Map<String, Object>> members = new ArrayList<>(8);
        for (String pair : dimensionText.split(",")) {
            int at = pair.indexOf(':');
            if (at > 0) {
                Map<String, Object> member = new LinkedHashMap<>(2);
                member.put("dimNumber", pair.substring(0, at).trim());
                member.put("number", pair.substring(at + 1).trim());
                members.add(member);
            }
        }
        return writeJson(members);
    }

    private static Set<String> dimNumbers(List<Map<String, Object>> useScope) {
        Set<String> dims = new TreeSet<>();
        for (Map<String, Object> condition : useScope) {
            // A condition without dimensionNumber contributes the text "null".
            dims.add(String.valueOf(condition.get("dimensionNumber")));
        }
        return dims;
    }

    private static List<Map<String, Object>> readUseScope(String useScope) {
        // Null or blank text gives a new mutable list, so callers can append conditions to it.
        if (useScope == null || useScope.trim().isEmpty()) {
            return new ArrayList<>(16);
        }
        try {
            return MAPPER.readValue(useScope, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (Exception e) {
            // Any parse failure is rethrown as a business exception carrying the parser's message.
            throw new KDBizException(e.getMessage());
        }
    }

    private static String writeJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
