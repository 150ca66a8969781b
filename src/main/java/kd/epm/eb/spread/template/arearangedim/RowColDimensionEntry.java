package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.Dimension;
import kd.epm.eb.spread.template.dimension.DimensionMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 数据区域行或列上的一个维度及其成员
 */
public class RowColDimensionEntry implements IRowColDimensionEntry, Serializable {
    private static final long serialVersionUID = 1L;

    private Dimension dimension;
    private List<IDimensionMember> members = new ArrayList<>();

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }

    public void setMembers(List<DimensionMember> members) {
        this.members = new ArrayList<>(members);
    }
}
