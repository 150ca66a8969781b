package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.Dimension;
import kd.epm.eb.spread.template.dimension.DimensionMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的视点维（或隐藏维）
 */
public class ViewPointDimensionEntry implements IViewPointDimensionEntry, Serializable {
    private static final long serialVersionUID = 1L;

    private Dimension dimension;
    private DimensionMember member;

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public IDimensionMember getMember() {
        return member;
    }

    public void setMember(DimensionMember member) {
        this.member = member;
    }
}
