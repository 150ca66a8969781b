package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.Map;

/**
 * 报表分析的上下文：体系、业务模型及页面成员。
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Map<String, String> pageMembers;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Map<String, String> getPageMembers() {
        return pageMembers;
    }

    public void setPageMembers(Map<String, String> pageMembers) {
        this.pageMembers = pageMembers;
    }
}
