/*
 * Carries one organization or organization-property entry as a serializable value with no setters.
 * It is built either from its four fields or from a query row.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分配到控制方式的组织或组织属性：type 为 property 时是组织属性值，其余为组织。
 * 由组织选择页面返回的行（id、number、name、type）构造。
 */
public class OrgMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String type;

    public OrgMemberDto(Long id, String number, String name, String type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public OrgMemberDto(DynamicObject row) {
        // Reads the four fields by column name, so the row must have id, number, name and type
        // columns.
        this(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("type"));
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
