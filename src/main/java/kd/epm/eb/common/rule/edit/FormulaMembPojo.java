/*
 * Serializable record of one dimension member used by a formula item, kept in
 * FormulaPojo.notMainMemberList, while the item's main-dimension member sits flat on FormulaPojo
 * itself. It keeps the dimension reference, the member's identity and display text, a view
 * reference and a variable flag as independent fields. Nothing links or checks these fields
 * against each other.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * 公式项中主维度以外的一个维度成员。
 */
public class FormulaMembPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A String like the other fields, despite lacking the String suffix.
     */
    private String dimNumber;
    private String dimensionNameString;
    /**
     * Member id kept as text, not Long, so matching it with a numeric id needs a parse, and a null
     * or blank value is not rejected.
     */
    private String memberIdString;
    private String nameString;
    /**
     * numberString and showNumberString are stored apart, so the displayed number may differ from
     * the stored one, and both must be filled when building an instance.
     */
    private String numberString;
    private String showNumberString;
    /**
     * View id and view number for this one member, typed like the viewIdString and
     * viewNumberString of FormulaPojo.
     */
    private String viewIdString;
    private String viewNumberString;
    /**
     * Primitive boolean, so it defaults to false and, unlike the boxed flags elsewhere, can never
     * be null.
     */
    private boolean variable;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimensionNameString() {
        return dimensionNameString;
    }

    public void setDimensionNameString(String dimensionNameString) {
        this.dimensionNameString = dimensionNameString;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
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

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
