/*
 * Serializable condition for fetching data: model and data set ids, members per dimension in two
 * shapes, and two Boolean flags. Setters return this for chaining and store maps by reference. The
 * two member maps are independent, one mapping a dimension key to a set of member numbers and the
 * other to a single member number, and nothing here keeps them in step.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 取数条件
 */
public class OlapPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Long dataSetId;
    /**
     * A set per dimension, so a member number added twice to the same dimension's set is kept
     * once.
     */
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    /**
     * Boxed Booleans; null is a third state besides true and false, and unboxing a null throws
     * NullPointerException.
     */
    private Boolean leafMemberBoolean;
    private Boolean refFuncFlag;

    private Map<String, String> dimensionAndMemberNumberMap;
    public Long getModelIdLong() {
        return modelIdLong;
    }

    public OlapPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public OlapPojo setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
        return this;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public OlapPojo setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
        return this;
    }

    public Boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public OlapPojo setLeafMemberBoolean(Boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
        return this;
    }

    public Boolean getRefFuncFlag() {
        return refFuncFlag;
    }

    public OlapPojo setRefFuncFlag(Boolean refFuncFlag) {
        this.refFuncFlag = refFuncFlag;
        return this;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public OlapPojo setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
        return this;
    }
}
