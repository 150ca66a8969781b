/*
 * Answers questions about the current user. The id and name come from the request context, and
 * group membership comes from the user-group tables. queryAllGroupByUserId finds the groups a user
 * belongs to directly, and getAllUserGroupIds widens such a set upward through every ancestor
 * group.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户：取自请求上下文。
 */
public class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }

    /**
     * 用户直接所属的用户组（bos_usergroupstaff：user、usergroup）
     */
    public static Set<Long> queryAllGroupByUserId(long userId) {
        // A user in no group gets an empty set.
        Set<Long> groupIds = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup",
                new QFilter("user", "=", userId).toArray())) {
            groupIds.add(row.getLong("usergroup"));
        }
        return groupIds;
    }

    /**
     * 用户组及其各级上级用户组（bos_usergroup：parent）
     */
    public static Set<Long> getAllUserGroupIds(Set<Long> groupIds) {
        // The result starts as a copy, so the caller's set is never changed.
        Set<Long> all = new HashSet<>(groupIds);
        Set<Long> current = groupIds;
        // Climbs one level per query, and only parents not seen before go into the next round, so
        // a shared ancestor is queried once and a loop in the parent links still ends. Example:
        // {5} with 5→3 and 3→0 gives {5, 3} after two queries.
        while (!current.isEmpty()) {
            Set<Long> parents = new HashSet<>(8);
            for (DynamicObject row : QueryServiceHelper.query("bos_usergroup", "parent",
                    new QFilter("id", "in", current).toArray())) {
                long parent = row.getLong("parent");
                // A parent of 0 is skipped, so it never enters the result.
                if (parent != 0L && all.add(parent)) {
                    parents.add(parent);
                }
            }
            current = parents;
        }
        return all;
    }
}
