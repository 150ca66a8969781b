package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 模板中的维度成员；范围缺省为 10（本身）
 */
public class DimensionMember implements IDimensionMember, Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private int scope = 10;

    public DimensionMember() {
    }

    public DimensionMember(String number, String name, int scope) {
        this.number = number;
        this.name = name;
        this.scope = scope;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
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

    @Override
    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
