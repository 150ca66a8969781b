/*
 * An immutable event: both ids are set once in the constructor and only read afterward, so it can
 * be posted to another thread unchanged.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 自定义属性值变动事件：体系及维度（维度为空时为体系下的属性）。
 */
public class PropValueChangeEvent {

    private final Long modelId;
    private final Long dimensionId;

    public PropValueChangeEvent(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
