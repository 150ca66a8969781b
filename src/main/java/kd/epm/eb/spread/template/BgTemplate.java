/*
 * Holds a template's basic information as a serializable bean of plain fields, with getters and
 * setters and no logic of its own. After the JSON is read, TemplateHelper fills the id, number,
 * name, type, dataset, business model and model from the template record. TemplateModel.getModelId
 * falls back to modelID when the model has no id stored. Flags come in three forms: boxed Booleans
 * that stay null when never set, primitive booleans that default to false, and String fields such
 * as isReadOnly.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.List;

/**
 * 模板基本信息：编码、名称、类型、体系、分类、数据集和各项开关；在页面之间以序列化形式传递
 */
public class BgTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 rather than null, so a new instance reports id 0 until set.
     * ITemplateModel.getTemplateIdLong returns this value.
     */
    private Long id = 0L;
    private String name;
    private String localName;
    private String number;
    /**
     * Primitive, so a template whose type was never set reads as 0.
     */
    private int templatetype;
    private String dataunit;
    /**
     * Null until set. TemplateHelper sets it before deriving bizModel from it.
     */
    private Long datasetID;
    private Long modelID;
    private Long catalog;
    private String status;
    private String isReadOnly;
    private String isDimRelation;
    private String floatcalculate;
    /**
     * This field and the three boxed Booleans near the end can be null, which callers must tell
     * apart from false.
     */
    private Boolean rptReadOnly;
    /**
     * These primitive flags are false on a new instance until set.
     */
    private boolean syncCalcRule;
    private boolean mergeCell;
    /**
     * Null until set; the setter stores the caller's list without copying it.
     */
    private List<Long> dimRelations;
    /**
     * TemplateHelper sets this from the dataset's business model, so it follows datasetID.
     */
    private Long bizModel;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int dimMemDefaultDisplayType;
    private String varBase;
    private Boolean runRuleWhenOpenBoolean;
    private Boolean runExamineWhenOpenBoolean;
    private Boolean virtualModeSwitch;
    private String tempversionString;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(int templatetype) {
        this.templatetype = templatetype;
    }

    public String getDataunit() {
        return dataunit;
    }

    public void setDataunit(String dataunit) {
        this.dataunit = dataunit;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDatasetID(Long datasetID) {
        this.datasetID = datasetID;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getCatalog() {
        return catalog;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(String isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public String getIsDimRelation() {
        return isDimRelation;
    }

    public void setIsDimRelation(String isDimRelation) {
        this.isDimRelation = isDimRelation;
    }

    public String getFloatcalculate() {
        return floatcalculate;
    }

    public void setFloatcalculate(String floatcalculate) {
        this.floatcalculate = floatcalculate;
    }

    public Boolean getRptReadOnly() {
        return rptReadOnly;
    }

    public void setRptReadOnly(Boolean rptReadOnly) {
        this.rptReadOnly = rptReadOnly;
    }

    public boolean isSyncCalcRule() {
        return syncCalcRule;
    }

    public void setSyncCalcRule(boolean syncCalcRule) {
        this.syncCalcRule = syncCalcRule;
    }

    public boolean isMergeCell() {
        return mergeCell;
    }

    public void setMergeCell(boolean mergeCell) {
        this.mergeCell = mergeCell;
    }

    public List<Long> getDimRelations() {
        return dimRelations;
    }

    public void setDimRelations(List<Long> dimRelations) {
        this.dimRelations = dimRelations;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public int getDimMemDefaultDisplayType() {
        return dimMemDefaultDisplayType;
    }

    public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
        this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
    }

    public String getVarBase() {
        return varBase;
    }

    public void setVarBase(String varBase) {
        this.varBase = varBase;
    }

    public Boolean getRunRuleWhenOpenBoolean() {
        return runRuleWhenOpenBoolean;
    }

    public void setRunRuleWhenOpenBoolean(Boolean runRuleWhenOpenBoolean) {
        this.runRuleWhenOpenBoolean = runRuleWhenOpenBoolean;
    }

    public Boolean getRunExamineWhenOpenBoolean() {
        return runExamineWhenOpenBoolean;
    }

    public void setRunExamineWhenOpenBoolean(Boolean runExamineWhenOpenBoolean) {
        this.runExamineWhenOpenBoolean = runExamineWhenOpenBoolean;
    }

    public Boolean getVirtualModeSwitch() {
        return virtualModeSwitch;
    }

    public void setVirtualModeSwitch(Boolean virtualModeSwitch) {
        this.virtualModeSwitch = virtualModeSwitch;
    }

    public String getTempversionString() {
        return tempversionString;
    }

    public void setTempversionString(String tempversionString) {
        this.tempversionString = tempversionString;
    }
}
