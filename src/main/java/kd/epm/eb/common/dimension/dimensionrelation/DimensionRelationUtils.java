/*
 * Reads dimension relation records to answer three questions: which dimensions are linked to
 * which, which members of one dimension are allowed given the members already chosen for the
 * others, and what the import template's header and dropdowns are. The first two share rows(),
 * which returns one flat row per relation entry. getRelationMap is meant to be built first,
 * because getRelationMemNum uses its result to decide which chosen dimensions constrain the
 * target. The template method loads one relation and reads its dimensions through the model cache.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.excel.CellDropdown;

/**
 * 维度成员关系（eb_dimensionrelation）：两个维度之间允许的成员组合，
 * 分录 entryentity 每行为一对 dim1/mem1、dim2/mem2；关系的各维度在分录 dimentry（dimension）中。
 */
public class DimensionRelationUtils {

    private DimensionRelationUtils() {
    }

    /**
     * Filters by relation ids and model, and by business model only when bizModelId is neither
     * null nor 0. Each returned row is one entry pair, read through the entryentity.* aliases.
     */
    private static Iterable<DynamicObject> rows(Long modelId, Long bizModelId, List<Long> relationIds) {
        QFilter filter = new QFilter("id", "in", relationIds).and("model", "=", modelId);
        if (bizModelId != null && bizModelId != 0L) {
            filter.and("bizmodel", "=", bizModelId);
        }
        return QueryServiceHelper.query("eb_dimensionrelation",
                "entryentity.dim1, entryentity.mem1, entryentity.dim2, entryentity.mem2", filter.toArray());
    }

    /**
     * 维度 → 与之有关系的维度
     */
    public static Map<String, Set<String>> getRelationMap(Long modelId, Long bizModelId, List<Long> relationIds) {
        Map<String, Set<String>> result = new HashMap<>(16);
        for (DynamicObject row : rows(modelId, bizModelId, relationIds)) {
            String dim1 = row.getString("entryentity.dim1");
            String dim2 = row.getString("entryentity.dim2");
            // Rows with either dimension missing are skipped.
            if (dim1 != null && dim2 != null) {
                // Each pair is recorded in both directions, so the map is symmetric: a row A/B
                // adds B under A and A under B. Repeated pairs collapse in the sets.
                result.computeIfAbsent(dim1, k -> new HashSet<>(4)).add(dim2);
                result.computeIfAbsent(dim2, k -> new HashSet<>(4)).add(dim1);
            }
        }
        return result;
    }

    /**
     * 在其他维度已选成员下，dimNum 允许的成员编码；没有约束它的已选维度时为 null
     */
    public static Set<String> getRelationMemNum(IModelCacheHelper modelCacheHelper, Long bizModelId, String dimNum, Long periodId,
                                                Map<String, String> pageDimMemberMap, Map<String, Set<String>> dimRelationMap,
                                                List<Long> relationIds) {
        // A dimension with no relation at all is unconstrained, and that is signalled by null
        // rather than by an empty set.
        Set<String> related = dimRelationMap.get(dimNum);
        if (related == null) {
            return null;
        }
        Map<String, Set<String>> allowedByDim = new HashMap<>(4);
        // Scans every entry of the given relations; each row is tried both ways round, because the
        // target dimension may sit in either column.
        for (DynamicObject row : rows(modelCacheHelper.getModelobj().getId(), bizModelId, relationIds)) {
            collect(allowedByDim, dimNum, pageDimMemberMap, row.getString("entryentity.dim1"), row.getString("entryentity.mem1"),
                    row.getString("entryentity.dim2"), row.getString("entryentity.mem2"));
            collect(allowedByDim, dimNum, pageDimMemberMap, row.getString("entryentity.dim2"), row.getString("entryentity.mem2"),
                    row.getString("entryentity.dim1"), row.getString("entryentity.mem1"));
        }
        // Intersects the allowed sets across the related dimensions that have a chosen member, and
        // skips the rest. Example: target Entity is related to Account and Product, and the page
        // has Account=A1 and Product=P1. If rows allow E1 and E2 with A1, and E2 and E3 with P1,
        // the result is {E2}. If no related dimension is chosen, the result stays null.
        Set<String> result = null;
        for (String other : related) {
            if (!pageDimMemberMap.containsKey(other)) {
                continue;
            }
            // A chosen dimension with no matching row contributes an empty set, which empties the
            // whole result.
            Set<String> allowed = allowedByDim.getOrDefault(other, new HashSet<>());
            if (result == null) {
                result = new HashSet<>(allowed);
            } else {
                result.retainAll(allowed);
            }
        }
        return result;
    }

    private static void collect(Map<String, Set<String>> allowedByDim, String dimNum, Map<String, String> pageDimMemberMap,
                                String dim, String member, String otherDim, String otherMember) {
        // Keeps the member only when this side is the target dimension and the other side's member
        // equals the member chosen on the page for that dimension. Allowed members are grouped
        // under the constraining dimension.
        if (dimNum.equals(dim) && otherDim != null && otherMember != null && otherMember.equals(pageDimMemberMap.get(otherDim))) {
            allowedByDim.computeIfAbsent(otherDim, k -> new HashSet<>(16)).add(member);
        }
    }

    /**
     * 导入模板的表头（关系的各维度，必填以 * 标出）与各列成员编码的下拉选项（选项合计不超过 Excel 的 255 个字符时才给出）
     */
    public static Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo(String relationId) {
        // Loads the relation by its parsed id, then reads each dimension through the model cache
        // in dimentry order.
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(relationId), "eb_dimensionrelation");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(relation.getLong("model"));
        List<String> head = new ArrayList<>(4);
        List<CellDropdown> dropdowns = new ArrayList<>(4);
        for (DynamicObject row : relation.getDynamicObjectCollection("dimentry")) {
            Dimension dimension = modelCache.getDimension(row.getLong("dimension"));
            List<String> numbers = new ArrayList<>(16);
            dimension.getAllMembers(null).forEach(member -> numbers.add(member.getNumber()));
            // The numbers are joined with commas before measuring. For example, 60 numbers of 4
            // characters give 60*4+59 = 299 characters, which is over 255, so that column gets no
            // dropdown.
            if (String.join(",", numbers).length() <= 255) {
                // head.size() is read before this column's header is added, so it is this column's
                // zero-based index, and the dropdown lines up with its header even when earlier
                // columns got none.
                dropdowns.add(new CellDropdown(head.size(), numbers.toArray(new String[0])));
            }
            // Every column is marked required with a leading *.
            head.add("*" + dimension.getName());
        }
        // The template has a single header row.
        List<String[]> headRows = new ArrayList<>(1);
        headRows.add(head.toArray(new String[0]));
        return Pair.of(headRows, dropdowns);
    }
}
