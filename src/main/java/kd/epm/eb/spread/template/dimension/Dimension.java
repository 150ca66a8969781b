package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 模板中的维度
 */
public class Dimension implements IDimension, Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public Dimension() {
    }

    public Dimension(String number, String name) {
        this.number = number;
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
