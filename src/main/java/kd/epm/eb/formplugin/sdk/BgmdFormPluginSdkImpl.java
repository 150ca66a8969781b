/*
 * Exposes four values of an arbitrary wrapped object by calling its same-named no-argument methods
 * through commons-beanutils MethodUtils: model id, business app id, form view and the check-model
 * flag. Each accessor returns a fixed default when no object was wrapped: 0L, an empty string,
 * null and true. A missing, inaccessible or throwing method becomes a KDBizException that carries
 * the reflective exception's message.
 */
package kd.epm.eb.formplugin.sdk;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.EBPermission;

import org.apache.commons.beanutils.MethodUtils;

public class BgmdFormPluginSdkImpl implements EBPermission {
    private Object invoke = null;

    public BgmdFormPluginSdkImpl(Object invoke) {
        this.invoke = invoke;
    }

    public Long getModelId(){
        if (invoke == null) {
            return 0L;
        }
        try {
            // The result is cast directly, so the wrapped object's getModelId has to return a
            // Long.
            return (Long) MethodUtils.invokeMethod(invoke, "getModelId", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String getBizAppId() {
        if (invoke == null) {
            return "";
        }
        try {
            return (String) MethodUtils.invokeMethod(invoke, "getBizAppId", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public IFormView getView(){
        if (invoke == null) {
            return null;
        }
        try {
            return (IFormView) MethodUtils.invokeMethod(invoke, "getView", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public boolean isCheckModel() {
        if (invoke == null) {
            // With nothing wrapped, model checking defaults to on.
            return true;
        }
        try {
            // The reflective result comes back as an Object and is unboxed to a primitive boolean
            // here.
            return (boolean) MethodUtils.invokeMethod(invoke, "isCheckModel", null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDBizException(e.getMessage());
        }
    }

}
