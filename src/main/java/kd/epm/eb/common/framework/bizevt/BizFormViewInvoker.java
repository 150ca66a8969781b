/*
 * Client the handlers need for UI work. The dispatch support only runs handlers marked
 * RequiresFormView when the factory returns this type.
 */
package kd.epm.eb.common.framework.bizevt;

import java.util.function.Consumer;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 基于表单视图的客户端：可以打开表单、在主页新页签打开，或直接操作视图。
 */
public interface BizFormViewInvoker extends BizEvtClient {

    void openForm(FormShowParameter param);

    void openFormWithMainNewTab(FormShowParameter param);

    void withUiSideEffect(Consumer<IFormView> action);
}
