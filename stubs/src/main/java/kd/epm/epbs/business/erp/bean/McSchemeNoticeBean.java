// Stand-in for the maker's planning base library: a notice that an ERP cost scheme's batch was handed to a model.
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McSchemeNoticeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String batchId;
    private String tenantinfo;
    private Long srcModelId;
    private Long tarModelId;
    private Long tarBizModelId;
    private Long schemeId;
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getTenantinfo() {
        return tenantinfo;
    }

    public void setTenantinfo(String tenantinfo) {
        this.tenantinfo = tenantinfo;
    }

    public Long getSrcModelId() {
        return srcModelId;
    }

    public void setSrcModelId(Long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public Long getTarModelId() {
        return tarModelId;
    }

    public void setTarModelId(Long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public Long getTarBizModelId() {
        return tarBizModelId;
    }

    public void setTarBizModelId(Long tarBizModelId) {
        this.tarBizModelId = tarBizModelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
