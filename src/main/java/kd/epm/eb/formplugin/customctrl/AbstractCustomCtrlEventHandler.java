/*
 * Sends typed messages to a custom control on a form. Each public send method wraps its payload in
 * a PropsData tagged with a data type (init, update, rebuild, error or acknowledgement) and hands
 * it to sendData. sendData looks up the control by the key a subclass supplies and sets the data
 * on it. Subclasses provide that key and a command factory; the view and parent plugin are fixed
 * at construction.
 */
package kd.epm.eb.formplugin.customctrl;

import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.formplugin.forecast.constant.PropsDataType;
import kd.epm.eb.formplugin.forecast.model.PropsData;

public abstract class AbstractCustomCtrlEventHandler {

    protected final IFormView formView;

    protected final IFormPlugin parentPlugin;

    public AbstractCustomCtrlEventHandler(IFormView formView, IFormPlugin parentPlugin) {
        this.formView = formView;
        this.parentPlugin = parentPlugin;
    }

    /**
     * 指定控件的 key标识
     */
    protected abstract String getControlKey();

    protected abstract Object createCommand(String command);

    public void sendData(PropsData data) {
        // The control is looked up again on every send. The cast requires that the control
        // registered under getControlKey() is a CustomControl; any other control type throws
        // ClassCastException.
        CustomControl ctrl = (CustomControl) formView.getControl(getControlKey());
        ctrl.setData(data);
    }

    /**
     * Only the init message carries the i18n map; update, rebuild, error and ack messages leave it
     * unset.
     */
    public void sendInitData(Object data, Map<String, String> i18n) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_INIT);
        propsData.setData(data);
        propsData.setI18n(i18n);
        sendData(propsData);
    }

    public void sendUpdateData(Object data) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_UPDATE);
        propsData.setData(data);
        sendData(propsData);
    }

    public void sendRebuildData(Object data) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_REBUILD);
        propsData.setData(data);
        sendData(propsData);
    }

    public void sendError(String message) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.ERROR);
        propsData.setData(message);
        sendData(propsData);
    }

    /**
     * 用来应答前端一条数据被收到了
     */
    public void sendAckData() {
        // An acknowledgement has no payload, so its data type alone tells the front end that a
        // message was received.
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_ACK);
        propsData.setData(null);
        sendData(propsData);
    }
}
