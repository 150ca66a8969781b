package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 数据区域行或列上的一个维度及其成员
 */
public interface IRowColDimensionEntry {

    IDimension getDimension();

    List<IDimensionMember> getMembers();
}
