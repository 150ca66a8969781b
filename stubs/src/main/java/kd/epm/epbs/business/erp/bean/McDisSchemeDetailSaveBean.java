// Stand-in for the maker's planning base library: one object that a distribution scheme sends under a strategy.
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McDisSchemeDetailSaveBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityNumber;
    private final Long bizId;

    public McDisSchemeDetailSaveBean(String entityNumber, Long bizId) {
        this.entityNumber = entityNumber;
        this.bizId = bizId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBizId() {
        return bizId;
    }
}
