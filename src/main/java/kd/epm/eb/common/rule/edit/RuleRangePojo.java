/*
 * Serializable record of one dimension in a rule's range, listed in
 * RuleManageRowPojo.ruleRangePojoList, with the dimension's id, name and number, a required flag
 * and its member list.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

/**
 * 规则适用范围中的一个维度及其成员。
 */
public class RuleRangePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idString;
    private String nameString;
    private String numberString;
    /**
     * Boxed Boolean, so null, true and false are distinct, and a null read as a primitive boolean
     * throws NullPointerException.
     */
    private Boolean necessaryBoolean;
    /**
     * Null until set, and an empty list is also possible, so readers must handle both before
     * iterating.
     */
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public Boolean getNecessaryBoolean() {
        return necessaryBoolean;
    }

    public void setNecessaryBoolean(Boolean necessaryBoolean) {
        this.necessaryBoolean = necessaryBoolean;
    }

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }
}
