/*
 * Keeps the last query conditions of a data trace: the ordered member info map and the data unit.
 * These are the same two kinds of values that DataTraceBaseInfo also carries. It registers under
 * "datatrace.currentState" with scope type LAZY, and it has only plain getters and setters.
 */
package kd.epm.eb.formplugin.datatrace.scope;

import java.io.Serializable;
import java.util.LinkedHashMap;

import kd.epm.eb.common.framework.bizevt.BizScopeBeanType;
import kd.epm.eb.common.framework.bizevt.IBizScopeBean;

/**
 * 缓存最后一次查询条件
 */
public class DataTraceCurrentState implements Serializable, IBizScopeBean {
    private static final long serialVersionUID = 1L;

    @Override
    public String scopeNs() {
        return "datatrace.currentState";
    }

    @Override
    public BizScopeBeanType scopeType() {
        // LAZY here, whereas the base info bean reports EAGER.
        return BizScopeBeanType.LAZY;
    }

    /**
     * LinkedHashMap so the member entries keep the order in which they were put.
     */
    private LinkedHashMap<String, String> memInfoMap;

    private String dataUnit;

    public LinkedHashMap<String, String> getMemInfoMap() {
        return memInfoMap;
    }

    public void setMemInfoMap(LinkedHashMap<String, String> memInfoMap) {
        this.memInfoMap = memInfoMap;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
