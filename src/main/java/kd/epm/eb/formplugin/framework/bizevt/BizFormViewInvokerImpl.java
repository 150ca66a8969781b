/*
 * Adapts an IFormView to the BizFormViewInvoker callbacks. Data replies and acknowledgements are
 * wrapped in PropsData and pushed to the single custom control named by controlKey. Tips, errors,
 * confirmations and form opening go straight to the view. Both fields are fixed at construction,
 * so each instance serves one view and one control.
 */
package kd.epm.eb.formplugin.framework.bizevt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.function.Consumer;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.epm.eb.common.framework.bizevt.BizFormViewInvoker;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.forecast.constant.PropsDataType;
import kd.epm.eb.formplugin.forecast.model.PropsData;

/**
 * 基于 IFormView 的控制面回调。
 * sendData/ack 会推送到“自定义控件 key”对应的控件。
 */
public final class BizFormViewInvokerImpl implements BizFormViewInvoker {
    private final IFormView view;
    private final String controlKey;

    public BizFormViewInvokerImpl(IFormView view, String controlKey) {
        this.view = view;
        this.controlKey = controlKey;
    }

    /**
     * The response is serialized to a JSON string that keeps null map values and is tagged as a
     * data update.
     */
    public void sendData(BizEvtResp<?> resp) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_UPDATE);
        propsData.setData(JSON.toJSONString(resp, SerializerFeature.WriteMapNullValue));

        pushToControl(propsData);
    }

    /**
     * The cmd argument is not used; the acknowledgement carries only the DATA_ACK type and null
     * data.
     */
    public void ack(String cmd) {
        PropsData propsData = new PropsData();
        propsData.setDataType(PropsDataType.DATA_ACK);
        propsData.setData(null);

        pushToControl(propsData);
    }

    public void tip(String message) {
        view.showTipNotification(message);
    }

    public void error(String message) {
        view.showErrorNotification(message);
    }

    /**
     * The user's Yes/No answer returns as a confirm callback identified by callbackId.
     */
    public void confirm(String message, String callbackId) {
        view.showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callbackId));
    }

    @Override
    public void openForm(FormShowParameter param) {
        view.showForm(param);
    }

    @Override
    public void openFormWithMainNewTab(FormShowParameter param) {
        // Marks the form to open as a new tab of the main page under the current view's
        // application before showing it.
        XKMerge.setMainNewTabPage(view, param, view.getFormShowParameter().getAppId());
        view.showForm(param);
    }

    @Override
    public void withUiSideEffect(Consumer<IFormView> action) {
        // Runs the action synchronously on this invoker's view.
        action.accept(view);
    }

    private void pushToControl(PropsData propsData) {
        //只处理单个控件key的绑定
        if (controlKey != null && !controlKey.isEmpty()) {
            CustomControl ctrl = view.getControl(controlKey);
            ctrl.setData(propsData);
            return;
        }
        throw new IllegalStateException("controlKey is not set; cannot push data to custom control.");
    }
}
