// Stand-in for the host platform's search in a filter container: the values chosen and the filters they make.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> filterValues;
    private final FilterParameter filterParameter = new FilterParameter();

    public SearchClickEvent(Object source, Map<String, List<Object>> currentCommonFilter, Map<String, Object> filterValues) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
        currentCommonFilter.forEach((field, values) -> {
            if (values != null && !values.isEmpty()) {
                filterParameter.getQFilters().add(new QFilter(field, "in", values));
            }
        });
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return new ArrayList<>();
    }
}
