/*
 * Identifies one user-defined property by id, number and name, together with its position.
 * DefaultDimension keeps a list of these for each dimension.
 */
package kd.epm.eb.spread.template.dimension.userdefinedproperty;

import java.io.Serializable;

/**
 * 维度上展示的一个自定义属性
 */
public class PropertyEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private int dseq;

    /**
     * No-argument constructor for Jackson. The three-argument constructor leaves dseq at 0, so
     * positions must be set separately.
     */
    public PropertyEntry() {
    }

    public PropertyEntry(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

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

    /** 属性在表头中的顺序 */
    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
