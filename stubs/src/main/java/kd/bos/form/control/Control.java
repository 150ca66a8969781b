// Stand-in for the host platform's form control: a keyed part of a view, with its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected IDataModel model;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** What the host does when the user clicks the control: beforeClick, then click unless cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }

    /** The host builds its controls anew for each request: the listeners of the last request's plug-ins are forgotten. */
    public void clearListeners() {
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType()) && field.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        field.setAccessible(true);
                        List<?> listeners = (List<?>) field.get(this);
                        if (listeners != null) {
                            listeners.clear();
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** What the host does once the form's data is bound: controls that show data load it. */
    public void bindData() {
    }

    public void setVisible(String clientKey, boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(String clientKey, boolean enable) {
        view.setEnable(enable, key);
    }
}
