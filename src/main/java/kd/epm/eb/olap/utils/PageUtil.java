/*
 * Splits a calculation range into pages along one dimension and narrows ranges to members that
 * have source data. The paging methods copy the range and replace only the member set of the
 * dimension being split. The narrowing methods use RuleOptimizeUtil.getSourceRows to find which
 * members actually carry data.
 */
package kd.epm.eb.olap.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;

/**
 * 规则计算范围（维度编码 → 成员编码）的分页与多维优化
 */
public class PageUtil {

    private PageUtil() {
    }

    /** 分页迭代器，事先知道页数 */
    public static class PageIterator<T> implements Iterator<T> {
        /**
         * The pages are computed in advance, so getPage reports the total count, and that count
         * does not change as next is called.
         */
        private final Iterator<T> pages;
        private final int page;

        PageIterator(List<T> pages) {
            this.pages = pages.iterator();
            this.page = pages.size();
        }

        public int getPage() {
            return page;
        }

        @Override
        public boolean hasNext() {
            return pages.hasNext();
        }

        @Override
        public T next() {
            return pages.next();
        }
    }

    /**
     * 按笛卡尔积分页：每页不超过 pageSize 个单元格，切分成员最多的维度，期间维度不切；pageSize 不大于 0 时一页
     */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> range, int pageSize) {
        // Delegates with no relation dimensions, so only the budget period dimension is kept
        // whole.
        return getPageMapExcludeBpIterator(range, pageSize, new ArrayList<>(0), 0);
    }

    /** 同上，成员关系维度也不切 */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> range, int pageSize,
                                                                                      List<String> relationDims, int relationLastIndex) {
        // The unsplit range is the answer when paging is off or when no dimension can be split.
        List<Map<String, Set<String>>> pages = new ArrayList<>(16);
        pages.add(range);
        if (pageSize <= 0) {
            return new PageIterator<>(pages);
        }
        String splitDim = null;
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            // Picks the non-kept dimension with the most members. Because the comparison is
            // strict, a tie goes to the dimension that comes first in iteration order.
            boolean keep = SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey()) || relationDims.contains(entry.getKey());
            if (!keep && (splitDim == null || entry.getValue().size() > range.get(splitDim).size())) {
                splitDim = entry.getKey();
            }
        }
        if (splitDim == null) {
            return new PageIterator<>(pages);
        }
        // others is the product of every other dimension's size, with empty sets counted as 1. The
        // split dimension gets pageSize/others members per page, and at least 1. For example, with
        // pageSize 1000, a split dimension of 50 members and others = 12*5 = 60, each page holds
        // 16 members, giving pages of 16, 16, 16 and 2 (960 cells or fewer). If others exceeds
        // pageSize, a page can still exceed pageSize.
        long others = 1;
        for (Map.Entry<String, Set<String>> entry : range.entrySet()) {
            others *= entry.getKey().equals(splitDim) ? 1 : Math.max(1, entry.getValue().size());
        }
        return new PageIterator<>(split(range, splitDim, (int) Math.max(1, pageSize / others)));
    }

    /** 按组织分页：每页 orgCount 个组织；没有组织维度时一页 */
    public static List<Map<String, Set<String>>> getPageByOrg(Map<String, Set<String>> range, int orgCount) {
        // Returns the range as a single page when there is no entity dimension or orgCount is not
        // positive.
        String entity = SysDimensionEnum.Entity.getNumber();
        if (!range.containsKey(entity) || orgCount <= 0) {
            List<Map<String, Set<String>>> pages = new ArrayList<>(1);
            pages.add(range);
            return pages;
        }
        return split(range, entity, orgCount);
    }

    /**
     * Keeps the set's member order, and the last page may be smaller: 5 members with size 2 give
     * 2, 2 and 1. A dimension with no members gives no pages at all.
     */
    private static List<Map<String, Set<String>>> split(Map<String, Set<String>> range, String dim, int size) {
        List<Map<String, Set<String>>> pages = new ArrayList<>(16);
        Set<String> chunk = new LinkedHashSet<>(size);
        for (String member : range.get(dim)) {
            chunk.add(member);
            if (chunk.size() == size) {
                pages.add(page(range, dim, chunk));
                chunk = new LinkedHashSet<>(size);
            }
        }
        if (!chunk.isEmpty()) {
            pages.add(page(range, dim, chunk));
        }
        return pages;
    }

    /**
     * Makes a shallow copy, so the other dimensions' sets are the same instances as in range.
     */
    private static Map<String, Set<String>> page(Map<String, Set<String>> range, String dim, Set<String> members) {
        Map<String, Set<String>> page = new LinkedHashMap<>(range);
        page.put(dim, members);
        return page;
    }

    /**
     * 多维优化：各维度只留右式取数单元格上有数据的成员（规则引用的维度不变）；某维度没有成员时不在结果中
     */
    public static Map<String, Set<String>> getOlapOptRange(Map<String, Set<String>> range, RuleDto ruleDto, IModelCacheHelper modelCache) {
        // Dimensions referenced by the rule keep their full member sets; all other dimensions are
        // narrowed.
        List<String> dims = new ArrayList<>(range.keySet());
        dims.removeAll(RuleOptimizeUtil.getRuleDims(ruleDto));
        Map<String, Set<String>> optRange = new LinkedHashMap<>(range);
        // Column i of each returned row is read as the member of dims.get(i).
        List<String[]> rows = RuleOptimizeUtil.getSourceRows(ruleDto, range, dims);
        for (int i = 0; i < dims.size(); i++) {
            Set<String> members = new HashSet<>(16);
            for (String[] row : rows) {
                members.add(row[i]);
            }
            // Intersects with the original range, so members outside it never get in.
            members.retainAll(range.get(dims.get(i)));
            if (members.isEmpty()) {
                optRange.remove(dims.get(i));
            } else {
                optRange.put(dims.get(i), members);
            }
        }
        return optRange;
    }

    /**
     * 组织的成员关系：右式取数单元格上有数据的组织；范围中的组织缩小为这些组织。没有组织维度时无成员关系
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getOlapRelationPage(Map<String, Set<String>> range, RuleDto ruleDto,
            IModelCacheHelper modelCache, int maxExecuteTime, Map<String, String> bpMemberYearMap) {
        // Returns the range unchanged, with no relation dimensions and a null row list, when there
        // is no entity dimension or the rule itself references the entity dimension. The middle
        // and right parts of the result match AlgoCalcRequest's relation dimensions and relation
        // rows.
        String entity = SysDimensionEnum.Entity.getNumber();
        if (!range.containsKey(entity) || RuleOptimizeUtil.getRuleDims(ruleDto).contains(entity)) {
            return Triple.of(range, new ArrayList<>(0), null);
        }
        List<String> dims = new ArrayList<>(1);
        dims.add(entity);
        List<String[]> rows = RuleOptimizeUtil.getSourceRows(ruleDto, range, dims);
        Map<String, Set<String>> relationRange = new LinkedHashMap<>(range);
        Set<String> entities = new LinkedHashSet<>(16);
        rows.forEach(row -> entities.add(row[0]));
        // The entity set becomes the entities found in the source rows, in first-seen order; this
        // set is not intersected with the original range.
        relationRange.put(entity, entities);
        return Triple.of(relationRange, dims, rows);
    }
}
