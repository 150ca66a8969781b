// Stand-in for the host platform's report filter panel: once the form is bound it shows the report plug-ins' default
// filter in its fields; its query button fires the search listeners and runs the report's query.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.launcher.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportFilter extends Control {
    private final List<Consumer<SearchEvent>> searchListeners = new ArrayList<>();
    private boolean collapse;

    public void addSearchListener(Consumer<SearchEvent> listener) {
        searchListeners.add(listener);
    }

    /** Once the form's data is bound, the report plug-ins fill the default filter; the filter fields show its values. */
    @Override
    public void bindData() {
        ReportQueryParam query = new ReportQueryParam();
        reportPlugins().forEach(plugin -> plugin.initDefaultQueryParam(query));
        model.beginInit();
        query.getFilter().getItems().forEach((field, value) -> {
            if (model.getProperty(field) != null) {
                model.setValue(field, value instanceof CharSequence ? value.toString() : value); // a text field holds a String
            }
        });
        model.endInit();
    }

    /**
     * What the host does when the query button is pressed: the search listeners, then the query with the filter
     * fields' values: verifyQuery (any plug-in may stop it), the rows of the form's data plug-in, afterQuery.
     */
    public void search() {
        SearchEvent event = new SearchEvent(this);
        new ArrayList<>(searchListeners).forEach(listener -> listener.accept(event));
        ReportQueryParam query = new ReportQueryParam();
        model.getDataEntity().getValues().forEach((field, value) -> {
            if (!(value instanceof DynamicObjectCollection)) {
                query.getFilter().addFilterItem(field, value);
            }
        });
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            if (!plugin.verifyQuery(query)) {
                return;
            }
        }
        String queryPlugin = FormMetadata.find(view.getFormId()).getQueryPlugin();
        if (queryPlugin != null) {
            try {
                ((AbstractReportListDataPlugin) Class.forName(queryPlugin).getDeclaredConstructor().newInstance())
                        .query(query, null).close();
            } catch (Throwable e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
        }
        reportPlugins().forEach(plugin -> plugin.afterQuery(query));
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        ((FormView) view).getPlugins().forEach(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                plugins.add((AbstractReportFormPlugin) plugin);
            }
        });
        return plugins;
    }

    /** Folds the filter panel (true) or opens it (false). */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
