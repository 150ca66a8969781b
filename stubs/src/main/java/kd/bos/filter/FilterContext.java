// Stand-in for the host platform's context of a filter control: the filter values it holds.
package kd.bos.filter;

import kd.bos.entity.filter.ControlFilters;

public class FilterContext {
    private final ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
