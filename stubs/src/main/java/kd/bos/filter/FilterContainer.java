// Stand-in for the host platform's filter container of a list: its columns, the values chosen, and who hears
// its initialisation and searches.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Container {
    private String billFormId;
    private final FilterContext context = new FilterContext();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public FilterContext getContext() {
        return context;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** What the host does when the container is shown: the listeners set up its columns. */
    public void init(List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, commonFilterColumns, schemeFilterColumns);
        new ArrayList<>(initListeners).forEach(listener -> listener.filterContainerInit(event));
    }

    /** What the host does when the user searches with these values: the values are kept, the listeners hear them. */
    public void search(Map<String, List<Object>> currentCommonFilter) {
        context.getControlFilters().getFilters().clear();
        currentCommonFilter.forEach(context.getControlFilters()::setFilter);
        Map<String, Object> values = new LinkedHashMap<>(currentCommonFilter);
        SearchClickEvent event = new SearchClickEvent(this, currentCommonFilter, values);
        new ArrayList<>(searchClickListeners).forEach(listener -> listener.search(event));
    }
}
