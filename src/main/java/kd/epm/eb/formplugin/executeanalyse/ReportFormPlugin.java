/*
 * Base report form plugin that connects the permission, license and operation-log mixins to the
 * report form lifecycle. Permission checks run before the form opens, before clicks on controls
 * and toolbar items, before operations (by operation type) and on hyperlink clicks. The model id
 * comes from the page cache entry "model" and is 0 when absent. When the form is destroyed, the
 * model cache context and the member property cache context are removed.
 */
package kd.epm.eb.formplugin.executeanalyse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

public class ReportFormPlugin extends AbstractReportFormPlugin implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod {
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        setBgMarkOnSetView(formView);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The shared pre-open handling runs first, then the view permission check for the same
        // open event.
        ebPreOpen(e);
        checkViewPermPreOpen(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            // Only sources that are controls are checked, using the control key.
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            // Operations are checked by their operation type rather than their operation key.
            checkPermission(this.getView(), ((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Long userId = getUserId();
        Long modelId = getModelId();

        // A result of 0 means the user lacks this item permission; the user then passes only with
        // root permission on the model, otherwise an exception stops the click.
        int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
        if (is == 0) {
            //判断是否是模型管理员，如果是放行
            if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    public boolean isCheckModel() {
        return true;
    }

    public Long getModelId() {
        // A non-numeric cached value makes Long.valueOf throw NumberFormatException.
        String modelId = getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            return 0L;
        }
        return Long.valueOf(modelId);
    }

    @Override
    public String getBizAppId() {
        return getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    public void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        // Only sets isHasRight to true on the given parameter; nothing in this class reads it.
        formShowParameter.setCustomParam("isHasRight", true);
    }

    /**
     * The short overloads pass null for the word key and the description arguments.
     */
    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        writeLog(null, opKey, opName, opDescription, null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, boolean status) {
        writeLog(null, opKey, opName, opDescription, null, status);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        // The app id and this form's entity name are added to every log entry.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs, status);
    }

    @Override
    public void destory() {
        super.destory();
        // The caches are removed after the parent's teardown, so the form no longer holds model
        // cache or member property cache data.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    public <T> T getFormCustomParam(String settingid) {
        // Unchecked cast: a wrong T shows up as a ClassCastException at the caller's assignment,
        // not here.
        return  (T) this.getView().getFormShowParameter().getCustomParam(settingid);
    }

}
