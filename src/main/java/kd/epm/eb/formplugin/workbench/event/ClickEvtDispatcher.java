/*
 * Turns a command key and a handler class name into a running handler. It creates the class
 * through its (String, IFormView, IFormPlugin) constructor and calls execute.
 */
package kd.epm.eb.formplugin.workbench.event;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 按按钮对应的处理类名创建并执行按钮处理
 */
public class ClickEvtDispatcher {

    private ClickEvtDispatcher() {
    }

    /**
     * 处理类不在本程序中时提示该功能不可用
     */
    public static void dispatch(String cmd, String clazz, IFormView view, IFormPlugin plugin) {
        AbstractReportClickEvt evt;
        try {
            // getConstructor finds only public constructors, and a class that does not extend
            // AbstractReportClickEvt fails this cast with ClassCastException.
            evt = (AbstractReportClickEvt) Class.forName(clazz)
                    .getConstructor(String.class, IFormView.class, IFormPlugin.class).newInstance(cmd, view, plugin);
        } catch (ClassNotFoundException e) {
            view.showTipNotification(ResManager.loadKDString("该功能不可用。", "ClickEvtDispatcher_0", "epm-eb-formplugin"));
            return;
        } catch (ReflectiveOperationException e) {
            // Any other reflective failure, such as a missing constructor or one that throws, is
            // raised with the class name as the message.
            throw new IllegalStateException(clazz, e);
        }
        // The map returned by execute is discarded.
        evt.execute();
    }
}
