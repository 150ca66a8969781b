/*
 * Immutable business id and model id, rendered by toString as "biz=...,model=..." when a metric is
 * logged.
 */
package kd.epm.eb.common.metrics;

/**
 * 业务指标的标签：业务对象与体系
 */
public class BizMetricsLabel {

    private final String bizId;

    private final String modelId;

    public BizMetricsLabel(String bizId, String modelId) {
        this.bizId = bizId;
        this.modelId = modelId;
    }

    @Override
    public String toString() {
        return "biz=" + bizId + ",model=" + modelId;
    }
}
