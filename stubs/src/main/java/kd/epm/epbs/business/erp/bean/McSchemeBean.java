// Stand-in for the maker's planning base library: a distribution scheme of ERP cost data (its id and the model it sends).
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McSchemeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
