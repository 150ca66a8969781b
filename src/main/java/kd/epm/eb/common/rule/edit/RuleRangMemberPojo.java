/*
 * Serializable record of one member within a dimension of a rule's range, kept in
 * RuleRangePojo.ruleRangMemberPojoList. It keeps the member's identity and display text, a view, a
 * scope, a range code given as both a name and a number, and a flag, all as independent fields
 * with plain getters and setters and no validation.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 规则适用范围中的一个成员及其范围。
 */
public class RuleRangMemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id kept as text, typed like FormulaMembPojo.memberIdString; a null or blank value is not
     * rejected.
     */
    private String idString;
    private String nameString;
    private String numberString;
    /**
     * Display number is stored apart from numberString, so the two may differ.
     */
    private String showNumberString;
    private String viewIdString;
    /**
     * Free text; no fixed set of scopes is enforced here.
     */
    private String scopeString;
    /**
     * A range enum's name and number are both plain Strings; nothing here checks that they belong
     * to the same constant.
     */
    private String rangEnumNameString;
    private String rangEnumNumberString;
    /**
     * Boxed Boolean; null is possible and must be handled before unboxing.
     */
    private Boolean hasAggBoolean;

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

    public String getShowNumberString() {
        return showNumberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getRangEnumNameString() {
        return rangEnumNameString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public String getRangEnumNumberString() {
        return rangEnumNumberString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public Boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }
}
