/*
 * Immutable serializable value for an account and its creating organization: every field is final
 * and set once in the constructor, and no setters exist.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 科目和它的创建组织
 */
public class FiAccountObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String createOrgName;
    private final String createOrgNumber;

    /**
     * Takes the values in the order id, name, creating organization name, creating organization
     * number; nulls are accepted and stored as given.
     */
    public FiAccountObj(Long id, String name, String createOrgName, String createOrgNumber) {
        this.id = id;
        this.name = name;
        this.createOrgName = createOrgName;
        this.createOrgNumber = createOrgNumber;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCreateOrgName() {
        return createOrgName;
    }

    public String getCreateOrgNumber() {
        return createOrgNumber;
    }
}
