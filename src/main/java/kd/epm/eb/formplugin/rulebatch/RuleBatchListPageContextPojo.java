/*
 * Context for the batch rule scheme list. It is serialized to JSON and passed by
 * RuleBatchListUtils.open.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.io.Serializable;

/**
 * 批量规则方案列表的上下文：所在体系
 */
public class RuleBatchListPageContextPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    /**
     * Plain setter, unlike the chained setters of OpenRuleBatchPojo.
     */
    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }
}
