// Stand-in for the maker's planning base library: one object of a distributed batch waiting to be received
// (its entity, source id and number, and its snapshot as JSON).
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class McToDoListBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String entityNumber;
    private final Long bizId;
    private final String bizNumber;
    private final String data;

    public McToDoListBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.entityNumber = row.getString("entitynumber");
        this.bizId = row.getLong("bizid");
        this.bizNumber = row.getString("biznumber");
        this.data = row.getString("data");
    }

    public Long getId() {
        return id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBizId() {
        return bizId;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public String getData() {
        return data;
    }
}
