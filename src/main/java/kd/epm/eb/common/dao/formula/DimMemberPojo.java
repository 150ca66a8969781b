/*
 * Serializable bean for one member of one dimension inside a dimension combination. It carries the
 * member's id, number, name and long number, the dimension's number and short number, and the view
 * the member was taken from. FormulaMemberPojo keeps a list of these and finds one by its
 * dimNumber, so dimNumber acts as the lookup key.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 维度组合中一个维度的成员。
 */
public class DimMemberPojo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an id that was never set stays null rather than 0.
     */
    private Long id;
    private String number;
    private String name;
    private String longNumber;
    /**
     * Matched by FormulaMemberPojo.getRefDimMemberByDimNum; an entry whose dimNumber is null can
     * never be found there.
     */
    private String dimNumber;
    private String dimShortNumber;
    private Long viewId;
    private String viewNumber;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }
}
