/*
 * Holds one custom property or property value during import, as a plain mutable bean with no
 * logic. A property carries its values in parent, and a value points back through property to the
 * id of its property.
 */
package kd.epm.eb.cube.dimension.ImportAndExport;

import java.util.List;

/**
 * 导入中的自定义属性或属性值：属性的 parent 为其属性值列表，属性值的 property 为所属属性的 id
 */
public class CustomEntity {

    private Long id;
    private String number;
    private String name;
    /**
     * Primitive fields stay 0 until set, while the Long, String and List fields stay null.
     */
    private int source;
    private Long property;
    private int dseq;
    private String type;
    /**
     * For a property, this is the list of its values; it stays null until setParent is called.
     */
    private List<CustomEntity> parent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Long getProperty() {
        return property;
    }

    public void setProperty(Long property) {
        this.property = property;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<CustomEntity> getParent() {
        return parent;
    }

    public void setParent(List<CustomEntity> parent) {
        this.parent = parent;
    }
}
