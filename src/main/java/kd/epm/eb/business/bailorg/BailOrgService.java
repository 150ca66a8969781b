/*
 * Reads views and members of the Entity dimension from the model cache and queries administrative
 * organisations by number. Each method returns only the requested items that exist, so callers can
 * find the missing ones by comparing against their input.
 */
package kd.epm.eb.business.bailorg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 委托组织：组织维度的视图与成员、行政组织（bos_adminorg）的查询
 */
public class BailOrgService {

    private static final BailOrgService INSTANCE = new BailOrgService();

    public static BailOrgService getInstance() {
        return INSTANCE;
    }

    /**
     * 组织维度的视图：视图编码 → 视图 id
     */
    public Map<String, Long> getEntityViewIdMap(Long modelId) {
        // Returns an empty map when the model has no Entity dimension.
        Map<String, Long> result = new HashMap<>(8);
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
        if (dimension != null) {
            for (Long viewId : dimension.getViewList()) {
                // If two views shared a number, the later view id would replace the earlier one.
                result.put(dimension.getView(viewId).getNumber(), viewId);
            }
        }
        return result;
    }

    /**
     * 维度下存在的视图编码（取给定编码中存在的部分）
     */
    public Set<String> getViewNumberSet(Long modelId, String dimNumber, Set<String> viewNumbers) {
        // Keeps the requested numbers that exist as views of the dimension; an unknown dimension
        // gives an empty set.
        Set<String> result = new HashSet<>(viewNumbers.size());
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension != null) {
            for (Long viewId : dimension.getViewList()) {
                String number = dimension.getView(viewId).getNumber();
                if (viewNumbers.contains(number)) {
                    result.add(number);
                }
            }
        }
        return result;
    }

    /**
     * 组织视图下存在的成员编码；onlyLeaf 时只取明细成员
     */
    public Set<String> getEntityMemberNumberSet(Long modelId, String viewNumber, boolean onlyLeaf, Set<String> memberNumbers) {
        Set<String> result = new HashSet<>(memberNumbers.size());
        // An unknown view number gives an empty set, with no member lookup at all.
        Long viewId = getEntityViewIdMap(modelId).get(viewNumber);
        if (viewId == null) {
            return result;
        }
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Entity.getNumber());
        for (Member member : dimension.getMemberByNumbers(viewId, memberNumbers)) {
            // Without onlyLeaf every found member counts; with it, parent members are dropped.
            if (!onlyLeaf || member.isLeaf()) {
                result.add(member.getNumber());
            }
        }
        return result;
    }

    /**
     * 视图编码 → (成员编码 → 成员 id)；EB 体系的组织取维度成员本身
     */
    public Map<String, Map<String, Long>> getEntityViewMemberId(Long modelId, Set<String> viewNumbers, Set<String> memberNumbers, boolean isEbModel) {
        // Every requested view gets an entry, even one that does not exist, whose map then stays
        // empty.
        Map<String, Map<String, Long>> result = new HashMap<>(viewNumbers.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        Map<String, Long> viewIds = getEntityViewIdMap(modelId);
        for (String viewNumber : viewNumbers) {
            Map<String, Long> members = new HashMap<>(16);
            result.put(viewNumber, members);
            Long viewId = viewIds.get(viewNumber);
            for (String memberNumber : memberNumbers) {
                // For an EB model the member is found by number without a view, so every view maps
                // to the same ids; otherwise it is looked up inside the view, and an unknown view
                // finds nothing.
                Member member = isEbModel ? dimension.getStructOfMember(memberNumber)
                        : viewId == null ? null : dimension.getMember(viewId, memberNumber);
                if (member != null) {
                    members.put(memberNumber, member.getId());
                }
            }
        }
        return result;
    }

    /**
     * 行政组织：编码 → 简要信息，只含存在的编码
     */
    public Map<String, SimpleObject> getAdminOrgInfoMap(Set<String> orgNumbers) {
        Map<String, SimpleObject> result = new HashMap<>(orgNumbers.size());
        // One "in" query fetches all the numbers at once; numbers with no matching organisation
        // are simply not in the map.
        for (DynamicObject org : QueryServiceHelper.query("bos_adminorg", "id,number,name",
                new QFilter("number", "in", orgNumbers).toArray())) {
            result.put(org.getString("number"), new SimpleObject(org.getLong("id"), org.getString("number"), org.getString("name")));
        }
        return result;
    }
}
