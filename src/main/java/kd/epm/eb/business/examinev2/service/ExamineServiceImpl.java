/*
 * Reads examines and examine groups straight from the database and shapes them for callers. toDtos
 * is the shared path for examines. Its flattened query yields one row per scope entry, which it
 * folds back into one ExamineDto per examine, carrying a dimension-to-members map. Group scopes
 * are read the same way into dimension-to-text maps, which existDimMemberScope and
 * getHasMemberScopeDim build on.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * 勾稽关系（eb_examine：model、number、formula、status，分录 scopeentry 的 dimension、members 为适用范围）与
 * 勾稽关系分组（eb_examinecategory：isleaf，分录 scopeentry 为分组的维度成员范围）。数据每次现读，不留缓存。
 */
public class ExamineServiceImpl {

    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    /** 体系中的勾稽关系；number 不为空时只取该编码，ids 不为空时只取这些 */
    public List<ExamineDto> listExamineFromDB(Long modelId, String number, Collection<Long> ids) {
        QFilter filter = new QFilter("model", "=", modelId);
        // A null or empty number, or null or empty ids, add no condition, so passing both leaves
        // every examine of the model.
        if (number != null && !number.isEmpty()) {
            filter.and(new QFilter("number", "=", number));
        }
        if (ids != null && !ids.isEmpty()) {
            filter.and(new QFilter("id", "in", ids));
        }
        return toDtos(filter);
    }

    /** 体系中启用的勾稽关系 */
    public ExamineContext listExamineFromLocalCache(Long modelId) {
        // Only rows with status 1 are taken, and the query runs on every call.
        return new ExamineContext(toDtos(new QFilter("model", "=", modelId).and("status", "=", "1")));
    }

    private static List<ExamineDto> toDtos(QFilter filter) {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(16);
        Map<Long, Map<String, Set<String>>> scopes = new HashMap<>(16);
        // Sorted by number, so the result list follows the examine numbers.
        for (DynamicObject row : QueryServiceHelper.query("eb_examine", "id,number,formula,scopeentry.dimension,scopeentry.members",
                filter.toArray(), "number")) {
            // An examine with several scope entries arrives once per entry. The first row supplies
            // the number and formula, and every row adds its entry to the same scope map.
            rows.putIfAbsent(row.getLong("id"), row);
            // The map is created even for an examine without entries, so its DTO gets an empty map
            // rather than null.
            Map<String, Set<String>> scope = scopes.computeIfAbsent(row.getLong("id"), k -> new LinkedHashMap<>(4));
            addScope(scope, row.getString("scopeentry.dimension"), row.getString("scopeentry.members"));
        }
        List<ExamineDto> dtos = new ArrayList<>(rows.size());
        rows.forEach((id, row) -> dtos.add(new ExamineDto(id, row.getString("number"), row.getString("formula"), scopes.get(id))));
        return dtos;
    }

    private static void addScope(Map<String, Set<String>> scope, String dimension, String members) {
        if (dimension != null && !dimension.isEmpty() && members != null) {
            Set<String> numbers = scope.computeIfAbsent(dimension, k -> new LinkedHashSet<>(8));
            // Members are a comma list: dimension Entity with "E1, E2" gives Entity → {E1, E2},
            // and a second entry for the same dimension adds to that set.
            for (String member : members.split(",")) {
                numbers.add(member.trim());
            }
        }
    }

    /** 勾稽关系每次现读，没有缓存要清除 */
    public void clearExamineCache(Long modelId) {
    }

    /** 分组每次现读，没有缓存要清除 */
    public void clearExamineGroupCache(Long modelId) {
    }

    public boolean isLeaf(Long groupId) {
        DynamicObject group = QueryServiceHelper.queryOne("eb_examinecategory", "isleaf", new QFilter("id", "=", groupId).toArray());
        // A group that does not exist counts as not a leaf.
        return group != null && group.getBoolean("isleaf");
    }

    /** 分组是否设置了维度成员范围 */
    public boolean existDimMemberScope(Long groupId) {
        // False when the group does not exist or has only entries with a blank dimension.
        return !getExamineGroupDimMemberScope(Set.of(groupId)).getOrDefault(groupId, Map.of()).isEmpty();
    }

    /** 各分组的维度成员范围：维度编码 → 成员编码（逗号分隔） */
    public Map<Long, Map<String, String>> getExamineGroupDimMemberScope(Set<Long> groupIds) {
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_examinecategory", "id,scopeentry.dimension,scopeentry.members",
                new QFilter("id", "in", groupIds).toArray())) {
            // Entries without a dimension are skipped, and a later entry for the same dimension
            // replaces the earlier members text.
            if (row.getString("scopeentry.dimension") != null && !row.getString("scopeentry.dimension").isEmpty()) {
                result.computeIfAbsent(row.getLong("id"), k -> new LinkedHashMap<>(4))
                        .put(row.getString("scopeentry.dimension"), row.getString("scopeentry.members"));
            }
        }
        return result;
    }

    /** 这些分组中设置了成员范围的维度 */
    public Set<String> getHasMemberScopeDim(Set<Long> groupIds) {
        Set<String> dims = new LinkedHashSet<>(8);
        // The union of dimensions over all the groups, in first-seen order.
        getExamineGroupDimMemberScope(groupIds).values().forEach(scope -> dims.addAll(scope.keySet()));
        return dims;
    }

    /** 体系中的模板：id → 名称 */
    public Map<Long, String> getTemplateInfoMap(Long modelId) {
        Map<Long, String> templates = new HashMap<>(16);
        QueryServiceHelper.query("eb_templateentity", "id,name", new QFilter("model", "=", modelId).toArray())
                .forEach(row -> templates.put(row.getLong("id"), row.getString("name")));
        return templates;
    }

    /** 一组勾稽关系 */
    public static class ExamineContext {

        private final List<ExamineDto> examineDtoList;

        ExamineContext(List<ExamineDto> examineDtoList) {
            this.examineDtoList = examineDtoList;
        }

        public List<ExamineDto> getExamineDtoList() {
            return examineDtoList;
        }
    }
}
