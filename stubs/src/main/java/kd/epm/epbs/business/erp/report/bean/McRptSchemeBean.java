// Stand-in for the maker's ERP reporting library: a data-report scheme (which model reports to which).
package kd.epm.epbs.business.erp.report.bean;

public class McRptSchemeBean {
    private Long modelId;
    private Long bizModelId;
    private Long targetModelId;
    private Long targetBizModelId;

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

    public Long getTargetModelId() {
        return targetModelId;
    }

    public void setTargetModelId(Long targetModelId) {
        this.targetModelId = targetModelId;
    }

    public Long getTargetBizModelId() {
        return targetBizModelId;
    }

    public void setTargetBizModelId(Long targetBizModelId) {
        this.targetBizModelId = targetBizModelId;
    }
}
