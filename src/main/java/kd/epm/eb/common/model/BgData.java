/*
 * Serializable holder of one budget value, keyed by a dataset and a map from dimension to member
 * number. Only the value can be replaced after construction.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 一个预算数据：数据集、各维度的成员编码与金额
 */
public class BgData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long datasetId;
    private final Map<String, String> memberMap;
    private BigDecimal value;

    public BgData(Long datasetId, Map<String, String> memberMap, BigDecimal value) {
        this.datasetId = datasetId;
        this.memberMap = memberMap;
        this.value = value;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    /**
     * Returns null when the dimension has no entry. The map is kept as the same reference that was
     * passed in, so later changes by the caller show here.
     */
    public String getMemberNumber(String dimNumber) {
        return memberMap.get(dimNumber);
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
