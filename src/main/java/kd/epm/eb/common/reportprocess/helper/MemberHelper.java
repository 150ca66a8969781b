/*
 * Expands an organization inside a given view into the ids of the members its range code selects,
 * using the model cache.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 报表实例用到的成员范围
 */
public class MemberHelper {

    private MemberHelper() {
    }

    /**
     * 组织视图下，以该组织为基点按范围（RangeEnum 的值）取到的组织 id；组织不在视图中时为空集
     */
    public static Set<Long> getEntityIdSetByView(IModelCacheHelper modelCache, Long viewId, Long orgId, int range) {
        Set<Long> ids = new HashSet<>(16);
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        Member org = modelCache.getMember(dimNumber, viewId, orgId);
        // An organization missing from the view yields an empty set, not null, so callers can use
        // removeAll and isEmpty directly.
        if (org == null) {
            return ids;
        }
        // The range lookup is by member number, so the number from the first lookup links the id
        // to this query.
        List<Member> members = modelCache.getMember(dimNumber, viewId, org.getNumber(), range);
        if (members != null) {
            members.forEach(member -> ids.add(member.getId()));
        }
        return ids;
    }
}
