package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的视点维（或隐藏维）：维度取固定的一个成员
 */
public interface IViewPointDimensionEntry {

    IDimension getDimension();

    IDimensionMember getMember();
}
