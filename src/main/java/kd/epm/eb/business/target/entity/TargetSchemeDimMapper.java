/*
 * Describes one dimension mapping problem for a target release: the dimension name, the member
 * number and name, and a description. Equality and hash code use only dimension name, member
 * number and description. Two entries that differ only in member name therefore count as the same
 * problem and collapse as set members or map keys.
 */
package kd.epm.eb.business.target.entity;

import java.util.Objects;

/**
 * 目标下达的维度映射错误：源成员在目标维度中找不到对应成员等
 */
public class TargetSchemeDimMapper {
    private String dimName;
    private String memberNumber;
    private String memberName;
    private String desc;

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TargetSchemeDimMapper)) {
            return false;
        }
        TargetSchemeDimMapper that = (TargetSchemeDimMapper) o;
        // memberName is left out here and in hashCode alike, which keeps the two consistent.
        return Objects.equals(dimName, that.dimName) && Objects.equals(memberNumber, that.memberNumber)
                && Objects.equals(desc, that.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimName, memberNumber, desc);
    }
}
