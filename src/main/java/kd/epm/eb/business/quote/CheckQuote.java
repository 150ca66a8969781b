/*
 * Holds the criteria for one reference check: the model, the dimension, the ids being checked with
 * their member type, and an optional view id that is set after construction. QuoteBuilder
 * constructs these objects, and QuoteCheck and MemberQuote read them.
 */
package kd.epm.eb.business.quote;

import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 引用检查的条件：体系、维度、被检查对象的 id 和类型
 */
public class CheckQuote {

    private final Long modelId;
    private final Long dimensionId;
    /**
     * The caller's set is stored as given and is not copied, so later changes by the caller show
     * up in any later check.
     */
    private final Set<Long> ids;
    private final MemberTypeEnum memberType;
    /** 成员所在的视图；为空时按维度本身 */
    private Long viewId;

    public CheckQuote(Long modelId, Long dimensionId, Set<Long> ids, MemberTypeEnum memberType) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.ids = ids;
        this.memberType = memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
