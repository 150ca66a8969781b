/*
 * Holds the context a data trace starts from: model, dataset, template, process and task-process
 * ids, process type, member and view maps, variable values, data unit and unit setting. It
 * registers under the scope namespace "datatrace.baseInfo" with scope type EAGER. Every property
 * is a plain field with a getter and setter. No method validates, copies or derives anything, so
 * callers must fill and read the fields consistently themselves.
 */
package kd.epm.eb.formplugin.datatrace.scope;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.framework.bizevt.BizScopeBeanType;
import kd.epm.eb.common.framework.bizevt.IBizScopeBean;

/**
 * 基础
 */
public class DataTraceBaseInfo implements Serializable, IBizScopeBean {
    /**
     * A fixed serial version keeps Java serialization from computing one from the class shape;
     * changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public String scopeNs() {
        // Constant namespace under which this bean is registered as a biz scope bean;
        // DataTraceCurrentState uses a different one, so the two never collide.
        return "datatrace.baseInfo";
    }

    @Override
    public BizScopeBeanType scopeType() {
        // Reports EAGER, in contrast to DataTraceCurrentState, which reports LAZY.
        return BizScopeBeanType.EAGER;
    }

    private Long modelId;

    private Long datasetId;

    private Long templateId;

    private Long processId;

    private Long taskProcessId;

    private ProcessTypeEnum processType;

    /**
     * Declared as LinkedHashMap, not Map, so the setter only accepts a map that keeps its entries
     * in insertion order.
     */
    private LinkedHashMap<String, String> memInfoMap;

    private Map<String, Long> viewMap;

    /**
     * Nested map: each outer key maps to its own string-to-string map, and either level may be
     * null when unset.
     */
    private Map<String, Map<String, String>> varValues;

    private String dataUnit;

    /**
     * A fastjson JSONObject, so it is stored as a mutable map that the getter returns directly.
     */
    private JSONObject unitSetting;

    /** Datagetter: Property fetch of modelId */
    public Long getModelId() {
        return modelId;
    }

    /** Datasetter: Property setting of modelId */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /** Datagetter: Property fetch of datasetId */
    public Long getDatasetId() {
        return datasetId;
    }

    /** Datasetter: Property setting of datasetId */
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /** Datagetter: Property fetch of templateId */
    public Long getTemplateId() {
        return templateId;
    }

    /** Datasetter: Property setting of templateId */
    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /** Datagetter: Property fetch of processId */
    public Long getProcessId() {
        return processId;
    }

    /** Datasetter: Property setting of processId */
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    /** Datagetter: Property fetch of taskProcessId */
    public Long getTaskProcessId() {
        return taskProcessId;
    }

    /** Datasetter: Property setting of taskProcessId */
    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    /** Datagetter: Property fetch of processType */
    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    /** Datasetter: Property setting of processType */
    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public LinkedHashMap<String, String> getMemInfoMap() {
        return memInfoMap;
    }

    public void setMemInfoMap(LinkedHashMap<String, String> memInfoMap) {
        this.memInfoMap = memInfoMap;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Map<String, String>> getVarValues() {
        return varValues;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public JSONObject getUnitSetting() {
        return unitSetting;
    }

    public void setUnitSetting(JSONObject unitSetting) {
        this.unitSetting = unitSetting;
    }
}
