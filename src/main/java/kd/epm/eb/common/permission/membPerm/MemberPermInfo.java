/*
 * Wraps the member combination of one permission record, keyed by dimension number; the map is
 * kept and returned without copying.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.Map;

/**
 * 一条权限记录的成员组合：维度编码到成员
 */
public class MemberPermInfo {

    private final Map<String, MemberItem> memberGroup;

    public MemberPermInfo(Map<String, MemberItem> memberGroup) {
        this.memberGroup = memberGroup;
    }

    public Map<String, MemberItem> getMemberGroup() {
        return memberGroup;
    }
}
