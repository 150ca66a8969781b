/*
 * Holds a user's combination grants and the configured dimension groups, and tests a member
 * combination against them. When allPerm is set, every check returns true without looking at any
 * group.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * 维度组合权限的校验：成员组合需是用户某条组合权限中的成员组合
 */
public class DimMemberPermChecker {

    private final boolean allPerm;
    private final List<PermDimGroup> groups;
    /** 用户的组合权限：每条为维度 → 成员 id */
    private final List<Map<String, Long>> grants;

    public DimMemberPermChecker(boolean allPerm, List<PermDimGroup> groups, List<Map<String, Long>> grants) {
        this.allPerm = allPerm;
        this.groups = groups;
        this.grants = grants;
    }

    public boolean hasAllPerm() {
        return allPerm;
    }

    /**
     * 成员组合涉及的每个维度组合都须有一条权限与之一致；组合中的维度不全时不校验该组合
     */
    public boolean check(Map<String, MemberItem> memberGroup) {
        if (allPerm) {
            return true;
        }
        for (PermDimGroup group : groups) {
            // A group is checked only when the combination covers all its dimensions, so a
            // combination that covers no group passes.
            if (!memberGroup.keySet().containsAll(group.getDimNumbers())) {
                continue;
            }
            // A grant matches when it gives the same member id for every dimension of the group,
            // and other dimensions in the grant are ignored. For group {Entity, Account} and
            // combination Entity=1, Account=2, the check passes only if some grant maps Entity to
            // 1 and Account to 2.
            boolean granted = grants.stream().anyMatch(grant -> group.getDimNumbers().stream().allMatch(dim ->
                    memberGroup.get(dim).getMemberId().equals(grant.get(dim))));
            if (!granted) {
                // A single failing group rejects the whole combination.
                return false;
            }
        }
        return true;
    }
}
