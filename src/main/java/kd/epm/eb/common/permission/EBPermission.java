/*
 * Mix-in for form plugins that supply getBizAppId and getView. It works out which app a form runs
 * in, and it refuses opening, clicks and operations when checkItemPermission returns 0. Every
 * check reads the model id from the custom parameter "model" of the show parameter and does
 * nothing when that id is empty. The default checkItemPermission grants access only to users with
 * root permission on the model; an implementing class can override it and so change every check at
 * once.
 */
package kd.epm.eb.common.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 预算表单的权限：所属应用，以及打开、点击、操作时的功能权限校验
 */
public interface EBPermission {

    String getBizAppId();

    IFormView getView();

    /**
     * The app the form was opened in; the budget management app when none is given.
     */
    default String getBizAppId4BGRP() {
        // Always uses the view's own show parameter and never its parent's.
        return getBizAppId4WF(false);
    }

    /**
     * The app the form was opened in, from the show parameter of the view (or of its parent when
     * opened from a workflow task); the budget management app when none is given.
     */
    default String getBizAppId4WF(boolean fromParent) {
        IFormView view = getView();
        // The parent view is used only when it is requested and exists; otherwise the current view
        // is kept.
        if (view != null && fromParent && view.getParentView() != null) {
            view = view.getParentView();
        }
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        // A missing view and an empty app id both fall back to the BGM app number.
        return StringUtils.isEmpty(appId) ? ApplicationTypeEnum.BGM.getAppnum() : appId;
    }

    /**
     * A page opened from the message centre carries no app; it belongs to the budget management
     * app.
     */
    default String getAppIdFromMsgCentral4BGRP(String appId, Long modelId) {
        return StringUtils.isEmpty(appId) ? ApplicationTypeEnum.BGM.getAppnum() : appId;
    }

    /**
     * 1 when the user may use the permission item of the form in the model, else 0. The items
     * belong to the model's managers.
     */
    default int checkItemPermission(Long userId, Long modelId, String appId, String entityId, String permItemId) {
        // Returns 1 exactly when MemberPermHelper reports root permission for the user on the
        // model.
        return MemberPermHelper.ifUserHasRootPermByModel(userId, modelId) ? 1 : 0;
    }

    /**
     * Opening is refused to a user without the view permission of the model given to the form.
     */
    default void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        Long modelId = IDUtils.toLong(parameter.getCustomParam("model"));
        // Forms opened without a model are not checked here.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // Checks the fixed permission item "view" against the form id taken from the show
        // parameter.
        if (checkItemPermission(UserUtils.getUserId(), modelId, getBizAppId(), parameter.getFormId(), "view") == 0) {
            // Cancelling with a message stops the form from opening and shows the text to the
            // user.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
        }
    }

    /**
     * A click or an operation of the form is refused to a user without permission in the model.
     */
    default void checkPermission(IFormView view, String key) {
        Long modelId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        // With no model or no key there is nothing to check.
        if (IDUtils.isEmptyLong(modelId) || StringUtils.isEmpty(key)) {
            return;
        }
        // Unlike checkViewPermPreOpen, a refusal here throws KDBizException, which aborts the
        // current click or operation.
        if (checkItemPermission(UserUtils.getUserId(), modelId, getBizAppId(), view.getEntityId(), key) == 0) {
            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
        }
    }

    /**
     * 按“实体@应用@权限项”配置逐项校验：用户在表单参数的体系中没有该权限项时拒绝
     */
    default void doEBCheckPermission(String entityId, String appId, String permItemId) {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        // The app and entity come from the caller's configuration, not from getBizAppId or the
        // view.
        if (checkItemPermission(UserUtils.getUserId(), modelId, appId, entityId, permItemId) == 0) {
            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin"));
        }
    }
}
