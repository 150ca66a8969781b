/*
 * Immutable record of one dimension's entry in a permission combination: whether it is a member,
 * plus its id, view and sequence.
 */
package kd.epm.eb.common.permission.membPerm;

import java.io.Serializable;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 权限组合中一个维度上的成员（或属性值）
 */
public class MemberItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean member;
    private final Long memberId;
    private final Long viewId;
    private final int seq;

    public MemberItem(boolean member, Long memberId, Long viewId, int seq) {
        this.member = member;
        this.memberId = memberId;
        this.viewId = viewId;
        this.seq = seq;
    }

    public MemberItem(Member member) {
        // Copies the id, view id and sequence from a cached Member and always marks the item as a
        // member.
        this(true, member.getId(), member.getViewId(), member.getSeq());
    }

    public boolean isMember() {
        return member;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public int getSeq() {
        return seq;
    }
}
