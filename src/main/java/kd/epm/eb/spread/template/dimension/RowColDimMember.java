/*
 * Fills one cell of a BatchMembEntity member row, which holds an array of these with one slot per
 * dimension.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 浮动设置中一个维度选定的成员：是否浮动、浮动时可否快速新增（新增成员挂在默认上级下）
 */
public class RowColDimMember implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both flags default to false.
     */
    private boolean isFloat;
    private boolean quickAddNew;
    private IDimensionMember defaultParent;
    /**
     * Starts empty, but setMembers stores its argument as given, so after a null is set this
     * getter returns null.
     */
    private List<IDimensionMember> members = new ArrayList<>();

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public IDimensionMember getDefaultParent() {
        return defaultParent;
    }

    /**
     * Stored as given, with no check that it is one of the members.
     */
    public void setDefaultParent(IDimensionMember defaultParent) {
        this.defaultParent = defaultParent;
    }

    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }
}
