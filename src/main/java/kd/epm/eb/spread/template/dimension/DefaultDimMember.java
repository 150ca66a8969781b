/*
 * Concrete dimension member stored in templates, and the type Jackson creates for
 * IDimensionMember. Besides the interface fields it keeps a leaf flag, plus the exclude flag that
 * IRowColDimensionEntry.getNotExcludeMembers reads to drop members.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 模板中的维度成员；范围缺省为 10（本身）
 */
public class DefaultDimMember implements IDimensionMember, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private int scope = 10;
    private String longNumber;
    private String type;
    private boolean leaf;
    private boolean isExclude;

    /**
     * Jackson needs this no-argument constructor to create the member before it fills in the
     * properties.
     */
    public DefaultDimMember() {
    }

    /**
     * Leaves leaf and exclusion false and type null; longNumber stays null in both constructors.
     */
    public DefaultDimMember(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
    }

    public DefaultDimMember(Long id, String name, String number, int scope, boolean leaf, boolean isExclude, String type) {
        // Delegates to the four-argument constructor, so id, name, number and scope are assigned
        // in one place.
        this(id, name, number, scope);
        this.leaf = leaf;
        this.isExclude = isExclude;
        this.type = type;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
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

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    public boolean getIsExclude() {
        return isExclude;
    }

    /**
     * Either setter writes the same flag, so under Jackson's bean naming both the isExclude and
     * the exclude property set it.
     */
    public void setIsExclude(boolean isExclude) {
        this.isExclude = isExclude;
    }

    public void setExclude(boolean exclude) {
        this.isExclude = exclude;
    }

    /** 显示编码 */
    private String showNumber;

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }
}
