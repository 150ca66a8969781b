/*
 * Holds one page dimension and its selectable members; EbSpreadManager treats the first member as
 * the page's current value.
 */
package kd.epm.eb.spread.template.pagedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的页面维
 */
public class DefaultPageDimensionEntry implements IPageDimensionEntry, Serializable {
    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    @Override
    public void setMembers(List<IDimensionMember> members) {
        // Copies the given list, so later edits by the caller do not reach this entry; null
        // becomes an empty list.
        this.members = members == null ? new ArrayList<>() : new ArrayList<>(members);
    }

    public void addOneMember(IDimensionMember member) {
        members.add(member);
    }

    public void addMembers(List<IDimensionMember> members) {
        // Appends to the live list. Unlike setMembers it does not accept null, because addAll
        // throws on a null collection.
        this.members.addAll(members);
    }
}
