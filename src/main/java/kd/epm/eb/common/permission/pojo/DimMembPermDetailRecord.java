/*
 * One cell of a permission row: the member or attribute value on one dimension, its view and
 * range, its row sequence, and the set of permission types ticked for it. Everything is fixed at
 * construction except seq and the contents of perms.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 权限记录中一行的一个维度：成员（或属性值）、视图、范围、行号，以及该行勾选的权限
 */
public class DimMembPermDetailRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean member;
    private final Long memberId;
    private final Long viewId;
    private final String range;
    private int seq;
    /**
     * Starts empty; callers add types through the live set that getPerms returns, and EnumSet
     * keeps them unique and in declaration order.
     */
    private final Set<DimMembPermType> perms = EnumSet.noneOf(DimMembPermType.class);

    public DimMembPermDetailRecord(boolean member, Long memberId, Long viewId, String range, int seq) {
        this.member = member;
        this.memberId = memberId;
        this.viewId = viewId;
        this.range = range;
        this.seq = seq;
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

    public String getRange() {
        return range;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * seq is the only field that can be reassigned after construction.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Set<DimMembPermType> getPerms() {
        return perms;
    }
}
