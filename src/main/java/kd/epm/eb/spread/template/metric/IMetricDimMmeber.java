/*
 * Metric member contract: an IDimensionMember with a show number, which Jackson reads as
 * DefaultMetricDimMmeber.
 */
package kd.epm.eb.spread.template.metric;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 行列分区上的度量成员
 */
@JsonDeserialize(as = DefaultMetricDimMmeber.class)
public interface IMetricDimMmeber extends IDimensionMember {

    String getShowNumber();

    void setShowNumber(String showNumber);
}
