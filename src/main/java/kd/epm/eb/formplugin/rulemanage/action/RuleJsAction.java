/*
 * Bundles the rule matrix page's plug-in with one custom-control event. Action code can then reach
 * the view, data model, page cache and the raising control through a single object.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

/**
 * One front-end event of the rule matrix page: the page's plug-in and the event that the custom
 * control raised. The page calls the public method named by the event.
 */
public class RuleJsAction {

    private final RuleManagePlugin3 targetPlugin;
    /**
     * Protected so that subclasses can read the event's key and parameters directly.
     */
    protected final CustomEventArgs args;

    public RuleJsAction(RuleManagePlugin3 targetPlugin, CustomEventArgs args) {
        this.targetPlugin = targetPlugin;
        this.args = args;
    }

    public RuleManagePlugin3 getPlugin() {
        return targetPlugin;
    }

    /**
     * Each accessor asks the plug-in for its view on every call instead of keeping a copy, so all
     * of them see the same view.
     */
    public IFormView getView() {
        return targetPlugin.getView();
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    /** The custom control that raised the event; the answers to the front end go back through it. */
    public CustomControl getCustomControl() {
        // The event's key doubles as the control key, so the control found is the one whose key
        // matches the event.
        return getView().getControl(args.getKey());
    }
}
