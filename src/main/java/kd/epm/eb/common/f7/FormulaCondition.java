/*
 * One dimension of a rule's use scope: the dimension id, its number and the member conditions that
 * apply to it, kept serializable so it can be stored or sent whole.
 */
package kd.epm.eb.common.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 规则适用范围（eb_bizruleset.usescope）中的一个维度及其成员条件：
 * {"dimension":id,"dimensionNumber":"Entity","memberList":[{"number":"E01","scope":"10"}]}
 */
public class FormulaCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimension;
    private String dimensionNumber;
    /**
     * Starts as an empty list sized for four entries, so getMemberList is non-null until
     * setMemberList replaces it; the setter stores the given reference without copying it.
     */
    private List<MemberCondition> memberList = new ArrayList<>(4);

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }
}
