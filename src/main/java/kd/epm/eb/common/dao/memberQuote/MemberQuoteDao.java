/*
 * Serializable record of one reference: a resource of some type and id uses members of one
 * dimension within a model and dataset. Member ids are held as an ordered set. The view of each
 * member is added afterwards through the live map returned by getMemberViewMap. memberType starts
 * as MEMBER and can be changed, and the resource id can also be replaced after construction.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 一条引用：引用方（类型与 id）在体系、数据集与维度中引用的成员（或变量等，见 memberType）
 */
public class MemberQuoteDao implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long datasetId;
    private final Long dimensionId;
    private final Set<Long> memberIds;
    private final MemberQuoteResourceEnum resourceType;
    /**
     * Not final, unlike the other identifying fields, because setResourceId may replace it.
     */
    private Long resourceId;
    /**
     * 被引用成员所在的视图，成员id到视图id
     */
    private final Map<Long, Long> memberViewMap = new HashMap<>(16);
    /**
     * Defaults to MEMBER; setMemberType switches the record to another kind of referenced item.
     */
    private MemberTypeEnum memberType = MemberTypeEnum.MEMBER;

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Long memberId, MemberQuoteResourceEnum resourceType, Long resourceId) {
        // Wraps one id in a singleton; a null memberId becomes a one-element set that holds null.
        this(modelId, datasetId, dimensionId, Collections.singleton(memberId), resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long datasetId, Long dimensionId, Collection<Long> memberIds, MemberQuoteResourceEnum resourceType, Long resourceId) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.dimensionId = dimensionId;
        // Copied into a LinkedHashSet, which keeps the caller's order, drops duplicate ids and is
        // no longer tied to the caller's collection.
        this.memberIds = new LinkedHashSet<>(memberIds);
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    /**
     * Returns the live set, so changes by callers alter this record.
     */
    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberQuoteResourceEnum getResourceType() {
        return resourceType;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Returns the live map; callers put member id to view id pairs straight into it.
     */
    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberTypeEnum memberType) {
        this.memberType = memberType;
    }
}
