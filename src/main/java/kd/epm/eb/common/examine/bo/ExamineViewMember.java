/*
 * Immutable pair of a dimension number and a member number that compares by value, so equal pairs
 * collapse in hash sets and match as map keys.
 */
package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 勾稽关系公式中引用的一个维度成员（维度编码与成员编码）
 */
public class ExamineViewMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;

    public ExamineViewMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    @Override
    public boolean equals(Object obj) {
        // Both numbers are compared with Objects.equals, so two instances with null in the same
        // field are equal; instances of subclasses also pass the instanceof test.
        return obj instanceof ExamineViewMember && Objects.equals(dimNumber, ((ExamineViewMember) obj).dimNumber)
                && Objects.equals(memberNumber, ((ExamineViewMember) obj).memberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, memberNumber);
    }
}
