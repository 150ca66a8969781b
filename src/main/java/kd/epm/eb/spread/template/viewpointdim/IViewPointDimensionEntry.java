/*
 * Describes a dimension fixed to one member on a template. The Jackson annotation makes
 * deserializing this interface produce DefaultViewPointDimensionEntry instances.
 */
package kd.epm.eb.spread.template.viewpointdim;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的视点维（或隐藏维）：维度取固定的一个成员
 */
@JsonDeserialize(as = DefaultViewPointDimensionEntry.class)
public interface IViewPointDimensionEntry {

    IDimension getDimension();

    void setDimension(IDimension dimension);

    IDimensionMember getMember();

    void setMember(IDimensionMember member);
}
