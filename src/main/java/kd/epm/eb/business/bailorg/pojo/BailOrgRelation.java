/*
 * Records one budget organisation, the administrative organisations it is delegated to, and the id
 * chosen as the default.
 */
package kd.epm.eb.business.bailorg.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;

/**
 * 预算组织的委托关系：一个组织委托给一个或多个行政组织，其中一个为默认委托组织
 */
public class BailOrgRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entityId;
    private String entityNumber;
    /**
     * getBailOrgs returns this list itself, so callers that add to it change the relation.
     */
    private final List<SimpleObject> bailOrgs = new ArrayList<>(2);
    /**
     * The code does not check that this id is among bailOrgs.
     */
    private Long defaultBailId;

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<SimpleObject> getBailOrgs() {
        return bailOrgs;
    }

    public void addBailOrg(SimpleObject bailOrg) {
        bailOrgs.add(bailOrg);
    }

    public Long getDefaultBailId() {
        return defaultBailId;
    }

    public void setDefaultBailId(Long defaultBailId) {
        this.defaultBailId = defaultBailId;
    }
}
