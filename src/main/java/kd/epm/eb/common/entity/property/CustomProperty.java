/*
 * Holds the fixed id, number and name of one custom property, with the owning dimension id
 * attached after construction.
 */
package kd.epm.eb.common.entity.property;

/**
 * 维度的自定义属性（eb_customproperty）
 */
public class CustomProperty {

    private final Long id;

    private final String number;

    private final String name;

    /**
     * Not final and not set by the constructor, so it stays null until setDimId is called.
     */
    private Long dimId;

    public CustomProperty(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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

    /** 属性所属维度的 id */
    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }
}
