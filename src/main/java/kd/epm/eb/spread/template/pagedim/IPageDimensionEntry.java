package kd.epm.eb.spread.template.pagedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的页面维：维度与可选成员
 */
public interface IPageDimensionEntry {

    IDimension getDimension();

    List<IDimensionMember> getMembers();
}
