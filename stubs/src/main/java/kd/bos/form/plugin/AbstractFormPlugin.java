// Stand-in for the host platform's base of form plug-ins: the view, model, page cache and controls.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;
    private String pluginName;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    @Override
    public String getPluginName() {
        return pluginName == null ? getClass().getName() : pluginName;
    }

    @Override
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    /** Listens to the clicks of these controls; keys that the form does not hold are passed over. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Listens to the item clicks of these toolbars; keys that the form does not hold are passed over. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }

    /** Listens to the text entered into these search boxes. */
    public void addSearchListener(kd.bos.form.control.events.SearchEnterListener listener, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof kd.bos.form.control.Search) {
                ((kd.bos.form.control.Search) control).addEnterListener(listener);
            }
        }
    }

    /** Listens to the F7 selection of these base-data fields. */
    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }
}
