/*
 * Plain bean that pairs one dimension number with one member number, set and read only through its
 * getters and setters, with no checks on either value.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 规则公式中维度组合的一个维度成员（存于 t_eb_bizruleformulaacc.fdimenstionjsonfix）。
 */
public class FormulaMemberDto {

    private String dimNumber;
    private String number;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
