/*
 * Holds a view-point (or hidden) dimension entry as a plain mutable pair: a dimension and its
 * fixed member. Nothing checks that the member belongs to the dimension. The interface's Jackson
 * annotation names this class as the concrete type to deserialize.
 */
package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的视点维（或隐藏维）
 */
public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry, Serializable {
    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private IDimensionMember member;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public IDimensionMember getMember() {
        return member;
    }

    @Override
    public void setMember(IDimensionMember member) {
        this.member = member;
    }
}
