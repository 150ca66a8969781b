/*
 * Serializable carrier for one dimension member: the DimensionPojo it belongs to plus the member's
 * id, name and number. Setters return this, so a member can be built in one chained expression.
 * ReportProcessPojo keeps a list of these.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 维度成员
 */
public class MemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by reference, so several members can share one DimensionPojo instance.
     */
    private DimensionPojo dimensionPojo;
    /**
     * Boxed Long, null until set; compare ids with equals rather than ==.
     */
    private Long memberIdLong;
    private String memberNameString;
    private String memberNumberString;

    public DimensionPojo getDimensionPojo() {
        return dimensionPojo;
    }

    public MemberPojo setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
        return this;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public MemberPojo setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
        return this;
    }

    public String getMemberNameString() {
        return memberNameString;
    }

    public MemberPojo setMemberNameString(String memberNameString) {
        this.memberNameString = memberNameString;
        return this;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public MemberPojo setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
        return this;
    }
}
