// Stand-in for the host platform's base-data field editor: the F7 list that picks a stored entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private String baseEntityId;
    private String displayProp = "name";

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    /**
     * What the host does when the F7 button is pressed: the listeners may filter or cancel the list of the
     * base-data entity, which is then shown; the chosen rows come back through {@link #afterF7Select}.
     */
    @Override
    public void click() {
        click(-1);
    }

    public void click(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(baseEntityId);
        parameter.setLookUp(true);
        parameter.getListFilterParameter().getQFilters().addAll(qFilters);
        IDataEntityProperty property = model.getProperty(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return;
            }
        }
        // a listener may put another form (a member F7) in the list's place
        FormShowParameter shown = event.getFormShowParameter();
        if (shown instanceof ListShowParameter) {
            ((ListShowParameter) shown).getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        }
        view.showForm(shown);
    }

    /**
     * What the host does with the rows picked in the F7 list: the first is the value (of a multi-value field,
     * every row), then the listeners hear it.
     */
    public void afterF7Select(ListSelectedRowCollection rows, int row) {
        Object value = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        if (this instanceof MulBasedataEdit) {
            model.setValue(key, rows.getPrimaryKeyValues(), row);
        } else if (row < 0) {
            model.setItemValueByID(key, value);
        } else {
            model.setItemValueByID(key, value, row);
        }
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(new AfterF7SelectEvent(this, rows));
        }
    }
}
