/*
 * Immutable query parameters, all set in the constructor and exposed only through getters.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 多维库查询请求：体系、数据集、各维度视图、各维度的成员编码集合，以及要取的度量（为空时取金额）。
 */
public class QueryRequest {
    private final Long modelId;
    private final Long datasetId;
    /**
     * Dimension number to view id. AbstractReportPlugin overrides the entity dimension's entry
     * with the current entity view.
     */
    private final Map<String, Long> viewMap;
    private final Map<String, Set<String>> memberInfo;
    /**
     * May be null; AbstractReportPlugin passes null.
     */
    private final List<String> measures;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Long> viewMap,
                        Map<String, Set<String>> memberInfo, List<String> measures) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.measures = measures;
    }

    public Long getModelId() { return modelId; }

    public Long getDatasetId() { return datasetId; }

    public Map<String, Long> getViewMap() { return viewMap; }

    public Map<String, Set<String>> getMemberInfo() { return memberInfo; }

    public List<String> getMeasures() { return measures; }
}
