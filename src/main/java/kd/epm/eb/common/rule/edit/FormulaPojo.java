/*
 * Serializable tree node for one item of an edited rule formula. Items nest in three ways: an
 * ordered list of sub-items, three separate single-child slots, and a list of FormulaMembPojo for
 * dimensions other than the main one. The main dimension's member is held flat on the item as a
 * dimension number, member id and member number. Any code that walks a formula recursively has to
 * follow the list and all three slots to reach every item.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

/**
 * 规则公式编辑器中的一个公式项：成员、函数、文本或运算符，函数项带子项与子函数。
 */
public class FormulaPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Two identifiers are kept side by side; neither is generated here, so whoever builds the item
     * must fill both.
     */
    private String idString;
    private String uuidString;
    /**
     * Same keyString and uuidString pair that InvokePojo carries.
     */
    private String keyString;
    /**
     * Free-form type text; no fixed set of values is enforced here, so readers must handle unknown
     * types.
     */
    private String typeString;
    private String valueString;
    private String numberString;
    private String showNumberString;
    /**
     * Stored as a String, not as ToolEnum, so a value matching no constant is only noticed when a
     * reader converts it.
     */
    private String toolEnumKeyString;
    /**
     * A method name as plain text; nothing here checks that it names an existing method.
     */
    private String callbackMethodNameString;
    /**
     * Main-dimension member kept flat here, while members of every other dimension go into
     * notMainMemberList instead.
     */
    private String mainDimNumber;
    private String mainMemberIdString;
    private String mainMemberNumberString;
    /**
     * View id and number for the item, typed like the view fields of FormulaMembPojo.
     */
    private String viewIdString;
    private String viewNumberString;
    /**
     * Boxed Long, so an item may exist with no rule id (null).
     */
    private Long ruleId;
    /**
     * Primitive boolean, false unless set.
     */
    private boolean newFun;
    /**
     * Primitive int, so an unset value reads as 0 and cannot be told apart from an explicit index
     * 0.
     */
    private int dimension2Index;
    /**
     * Null until set; readers must check before iterating.
     */
    private List<FormulaMembPojo> notMainMemberList;
    /**
     * Ordered sub-items, kept in list order as stored.
     */
    private List<FormulaPojo> subFormulaPojoList;
    /**
     * Three single-child slots kept apart from subFormulaPojoList; each may be null on its own.
     */
    private FormulaPojo childFormulaPojo;
    private FormulaPojo childFormulaPojo2;
    private FormulaPojo childFormulaPojoByAttributeVal;
    /**
     * Display style for the item, stored by reference as given.
     */
    private StylePojo stylePojo;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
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

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public String getCallbackMethodNameString() {
        return callbackMethodNameString;
    }

    public void setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public void setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
    }

    public String getMainMemberNumberString() {
        return mainMemberNumberString;
    }

    public void setMainMemberNumberString(String mainMemberNumberString) {
        this.mainMemberNumberString = mainMemberNumberString;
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

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isNewFun() {
        return newFun;
    }

    public void setNewFun(boolean newFun) {
        this.newFun = newFun;
    }

    public int getDimension2Index() {
        return dimension2Index;
    }

    public void setDimension2Index(int dimension2Index) {
        this.dimension2Index = dimension2Index;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
    }

    public FormulaPojo getChildFormulaPojo2() {
        return childFormulaPojo2;
    }

    public void setChildFormulaPojo2(FormulaPojo childFormulaPojo2) {
        this.childFormulaPojo2 = childFormulaPojo2;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return childFormulaPojoByAttributeVal;
    }

    public void setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojoByAttributeVal) {
        this.childFormulaPojoByAttributeVal = childFormulaPojoByAttributeVal;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }
}
