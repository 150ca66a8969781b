/*
 * A mutable event filled through setters before it is posted. The setter stores the given map
 * itself, so later changes to that map are visible to the listener.
 */
package kd.epm.eb.common.eventbus.event;

import java.util.Map;

/**
 * 数据集添加维度事件：体系、数据集及新加的维度（维度id → 维度编码）。
 */
public class DataSetAddDimEvent {

    private Long modelId;
    private Long dataSetId;
    private Map<Long, String> dims;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Map<Long, String> getDims() {
        return dims;
    }

    public void setDims(Map<Long, String> dims) {
        this.dims = dims;
    }
}
