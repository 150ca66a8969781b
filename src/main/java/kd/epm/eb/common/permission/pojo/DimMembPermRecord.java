/*
 * Holds one user's permission rows for a model, a business model and a list of dimension numbers.
 * Callers fill the rows through the map that getAllDetailRecords returns.
 */
package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个用户在体系、业务模型下对一个维度（或维度组合）的成员权限：行号到该行各维度的明细（按维度顺序）
 */
public class DimMembPermRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long bizModelId;
    private final Long userId;
    private final List<String> dimNums;
    /**
     * The LinkedHashMap iterates in insertion order, not by numeric key; putting row 3 and then
     * row 1 iterates 3, then 1.
     */
    private final Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = new LinkedHashMap<>(16);

    public DimMembPermRecord(Long modelId, Long bizModelId, Long userId, List<String> dimNums) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.userId = userId;
        this.dimNums = dimNums;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getUserId() {
        return userId;
    }

    public List<String> getDimNums() {
        return dimNums;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }
}
