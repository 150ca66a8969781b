/*
 * Immutable id, name and number of a base data item; DimMembPermUtil and PermDimGroup use it to
 * describe dimensions.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 基础资料的 id、名称与编码
 */
public class BasedataPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String number;

    public BasedataPojo(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
