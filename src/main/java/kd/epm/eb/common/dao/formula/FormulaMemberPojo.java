/*
 * Serializable bean for one dimension combination referenced in a formula: a key, the owning rule
 * id, the main dimension's member and view, and a list of DimMemberPojo for the other dimensions.
 * Callers fill the fields through setters and then look up one dimension's member with
 * getRefDimMemberByDimNum, which scans that list.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;
import java.util.List;

/**
 * 公式中的维度组合成员：引用键、主维度成员及视图，和组合中各维度的成员。
 */
public class FormulaMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberKey;
    private Long ruleId;
    private Long mainDimMemberId;
    private Long mainViewId;
    private String mainViewNumber;
    /**
     * Held as passed to the setter and null until set; getRefDimMemberByDimNum tolerates the null.
     */
    private List<DimMemberPojo> refDimMembers;

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    public void setMainViewId(Long mainViewId) {
        this.mainViewId = mainViewId;
    }

    public String getMainViewNumber() {
        return mainViewNumber;
    }

    public void setMainViewNumber(String mainViewNumber) {
        this.mainViewNumber = mainViewNumber;
    }

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }

    /**
     * 组合中该维度的成员，没有时返回 null。
     */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        // A list that was never set gives null instead of throwing.
        if (refDimMembers == null) {
            return null;
        }
        // Linear scan in list order, so with duplicate dimension numbers the first entry wins.
        // Entries with a null dimension number are skipped, so a null argument never matches
        // anything.
        for (DimMemberPojo dimMember : refDimMembers) {
            if (dimMember.getDimNumber() != null && dimMember.getDimNumber().equals(dimNumber)) {
                return dimMember;
            }
        }
        return null;
    }
}
