/*
 * Removes view-member rows whose member is no longer among the dimension's members in the model
 * cache. The single shared instance holds no state, so every call reads the cache and the table
 * fresh.
 */
package kd.epm.eb.olap.service.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 视图成员（eb_viewmember：view、memberid、parent）与维度成员的同步
 */
public class ViewMemberManager {

    private static final ViewMemberManager INSTANCE = new ViewMemberManager();

    public static ViewMemberManager getInstance() {
        return INSTANCE;
    }

    /**
     * 视图中已不在维度里的成员移出视图；memberIds 给出时只同步这些成员。体系缓存每次现读，clearCache 无需另行处理。
     */
    public void syncViewMember(Long modelId, String dimNumber, Long viewId, Collection<Long> memberIds, boolean clearCache) {
        // Collects the ids of every member that the model cache currently lists for this
        // dimension.
        Set<Long> existing = new HashSet<>(64);
        for (Member member : ModelCacheContext.getOrCreate(modelId).getMembers(0L, dimNumber)) {
            existing.add(member.getId());
        }
        QFilter filter = new QFilter("view", "=", viewId);
        // A null memberIds checks every row of the view; otherwise only the given members' rows
        // are examined.
        if (memberIds != null) {
            filter.and(new QFilter("memberid", "in", memberIds));
        }
        List<Long> stale = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_viewmember", "id,memberid", filter.toArray())) {
            if (!existing.contains(row.getLong("memberid"))) {
                stale.add(row.getLong("id"));
            }
        }
        // Stale rows are deleted in a single call by id, and only when at least one was found.
        if (!stale.isEmpty()) {
            DeleteServiceHelper.delete("eb_viewmember", new QFilter("id", "in", stale).toArray());
        }
    }
}
