/*
 * Holds a view member before it is saved: the member and parent ids are fixed at construction, and
 * the aggregation setting can be changed.
 */
package kd.epm.eb.olap.service.view.bean;

import java.io.Serializable;

/**
 * 视图成员（eb_viewmember）保存前的取值：引用的成员、上级视图成员与汇总方式
 */
public class DimensionViewMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long memberId;
    private final Long parentId;
    /**
     * Stays null until setAggoprt is called.
     */
    private String aggoprt;

    public DimensionViewMember(Long memberId, Long parentId) {
        this.memberId = memberId;
        this.parentId = parentId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }
}
