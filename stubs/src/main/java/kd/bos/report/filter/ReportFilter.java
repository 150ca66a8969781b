// Stand-in for the host platform's report filter panel: its query button fires the search listeners.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.Control;
import kd.bos.report.events.SearchEvent;

public class ReportFilter extends Control {
    private final List<Consumer<SearchEvent>> searchListeners = new ArrayList<>();
    private boolean collapse;

    public void addSearchListener(Consumer<SearchEvent> listener) {
        searchListeners.add(listener);
    }

    /** What the host does when the query button is pressed. */
    public void search() {
        SearchEvent event = new SearchEvent(this);
        new ArrayList<>(searchListeners).forEach(listener -> listener.accept(event));
    }

    /** Folds the filter panel (true) or opens it (false). */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
