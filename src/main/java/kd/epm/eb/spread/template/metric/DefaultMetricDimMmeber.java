/*
 * Metric member that adds a show number to DefaultDimMember. Jackson creates it for
 * IMetricDimMmeber.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;

/**
 * 行列分区上的度量成员
 */
public class DefaultMetricDimMmeber extends DefaultDimMember implements IMetricDimMmeber {
    private static final long serialVersionUID = 1L;

    private String showNumber;

    @Override
    public String getShowNumber() {
        return showNumber;
    }

    @Override
    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public void setExclude(boolean exclude) {
        // Routes through setIsExclude, so it writes the same flag as the inherited setter.
        setIsExclude(exclude);
    }
}
