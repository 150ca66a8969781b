/*
 * Serializable state of one row of the rule matrix, listed in ModelPojo.ruleManageRowPojoList. It
 * holds the rule's identity and labels, model references, dimension choice, flags and order, the
 * chosen execute range with its option list, the formula items, the per-dimension range and a view
 * map. Ids are Strings rather than Longs, so they compare as text and must be parsed to match Long
 * ids such as those in OpenRulePojo and RuleCachePojo.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.OptionPojo;

/**
 * 规则矩阵中的一条规则：所属体系、业务模型、维度、适用范围、执行范围与公式。
 */
public class RuleManageRowPojo implements Serializable {

    /**
     * Fixed at 1L; changing it makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String idString;
    private String numberString;
    private String showNameString;
    private String typeString;
    /**
     * Holds a Long id as text, as the name says: id 123 is kept as "123", so comparing with a Long
     * needs Long.parseLong or String.valueOf on the other side.
     */
    private String modelIdLongString;
    private String businessModelIdLongString;
    private String businessModelNameString;
    /**
     * dimensionNumberString and selectDimensionNumberString are separate, so the row may carry one
     * dimension number next to a different selected one; update both when the choice changes.
     */
    private String dimensionNumberString;
    private String selectDimensionNumberString;
    /**
     * Main-dimension view id as text, matching the type of the viewIdString fields in FormulaPojo
     * and FormulaMembPojo.
     */
    private String mainDimViewIdString;
    /**
     * Boxed Booleans: null, false and true are all possible, and unboxing null in a condition
     * throws NullPointerException.
     */
    private Boolean enableBoolean;
    private Boolean readOnlyBoolean;
    /**
     * Boxed Integer; a null value cannot be unboxed when sorting, and nothing here ties it to the
     * row's position in ModelPojo's list.
     */
    private Integer orderNumberInteger;
    /**
     * Holds the chosen value, while executerangePojoList holds the ExecuterangePojo options;
     * nothing here checks that the chosen value is among them.
     */
    private String executerangeString;
    private List<ExecuterangePojo> executerangePojoList;
    /**
     * Top-level formula items in list order, each of which may nest further through FormulaPojo's
     * own children.
     */
    private List<FormulaPojo> formulaPojoList;
    /**
     * One RuleRangePojo per range dimension, each with its own member list.
     */
    private List<RuleRangePojo> ruleRangePojoList;
    /**
     * Dimension choices as OptionPojo entries, null until set.
     */
    private List<OptionPojo> dimensionOptionPojoList;
    /**
     * The same non-leaf store dimension data is held twice, once as one String and once as a List
     * of Strings; nothing here derives one from the other, so both must be set together to stay in
     * step.
     */
    private String notLeafStoreDimListString;
    private List<String> notLeafStoreDimStringList;
    private String notLeafStoreDimTips;
    /**
     * String-to-String map, null until set; a later put with an existing key overwrites the old
     * value.
     */
    private Map<String, String> ruleView;

    public String getIdString() {
        return idString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public String getShowNameString() {
        return showNameString;
    }

    public void setShowNameString(String showNameString) {
        this.showNameString = showNameString;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public void setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
    }

    public String getBusinessModelIdLongString() {
        return businessModelIdLongString;
    }

    public void setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
    }

    public String getBusinessModelNameString() {
        return businessModelNameString;
    }

    public void setBusinessModelNameString(String businessModelNameString) {
        this.businessModelNameString = businessModelNameString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public String getSelectDimensionNumberString() {
        return selectDimensionNumberString;
    }

    public void setSelectDimensionNumberString(String selectDimensionNumberString) {
        this.selectDimensionNumberString = selectDimensionNumberString;
    }

    public String getMainDimViewIdString() {
        return mainDimViewIdString;
    }

    public void setMainDimViewIdString(String mainDimViewIdString) {
        this.mainDimViewIdString = mainDimViewIdString;
    }

    public Boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(Boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
    }

    public Integer getOrderNumberInteger() {
        return orderNumberInteger;
    }

    public void setOrderNumberInteger(Integer orderNumberInteger) {
        this.orderNumberInteger = orderNumberInteger;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public void setExecuterangePojoList(List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    public List<OptionPojo> getDimensionOptionPojoList() {
        return dimensionOptionPojoList;
    }

    public void setDimensionOptionPojoList(List<OptionPojo> dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
    }

    public String getNotLeafStoreDimListString() {
        return notLeafStoreDimListString;
    }

    public void setNotLeafStoreDimListString(String notLeafStoreDimListString) {
        this.notLeafStoreDimListString = notLeafStoreDimListString;
    }

    public List<String> getNotLeafStoreDimStringList() {
        return notLeafStoreDimStringList;
    }

    public void setNotLeafStoreDimStringList(List<String> notLeafStoreDimStringList) {
        this.notLeafStoreDimStringList = notLeafStoreDimStringList;
    }

    public String getNotLeafStoreDimTips() {
        return notLeafStoreDimTips;
    }

    public void setNotLeafStoreDimTips(String notLeafStoreDimTips) {
        this.notLeafStoreDimTips = notLeafStoreDimTips;
    }

    public Map<String, String> getRuleView() {
        return ruleView;
    }

    public void setRuleView(Map<String, String> ruleView) {
        this.ruleView = ruleView;
    }
}
