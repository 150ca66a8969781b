/*
 * Prepares a home page for the application type BGMD by choosing which model (体系) it shows. On new
 * data it runs the automatic view-member upgrade. It then picks a model from the user's remembered
 * choice, limited to the models the user holds permission on. The chosen id goes into the form
 * show parameter under KEY_MODEL_ID, and the model goes into the model field and the name label.
 * The parent plugin's load runs after that, and the parent page id is recorded. The model F7 is
 * filtered through PluginUtils, a change of the model field saves the choice and reruns the
 * parent's load, and clicks are refused with a tip while no model is chosen.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 预算管理驾驶舱
 */
public class BGMDHomePlugin extends ModelDetailsViewEditPlugin implements BeforeF7SelectListener {
    private static final String MODEL_KEY = "model";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 视图成员自动升级
        ViewMemberUpgradeService.viewMemberUpgradeByAuto(getView());
        // The model must be chosen before the parent's load runs, so that the custom parameter and
        // the model field are already filled when it does.
        initBgmdHome();
        // After the parent's load, the page cache entry appPageId is replaced by the parent page
        // id when a parent view exists.
        super.afterCreateNewData(e);
        // 存在父页面时重新设置appPageId
        resetAppPageId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is added only if the form has a model field, so a form without one skips
        // the F7 filter.
        final BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL_KEY);
        if (dataEdit != null) {
            dataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Outside BGMD every click goes straight to the parent; inside BGMD the click is passed on
        // only once a model is chosen.
        if(isBgmd()){
            // The template control checks only the model field value.
            if ("template".equals(source.getKey())) {
                Object obj = this.getModel().getValue(MODEL_KEY);
                if (obj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin",
                            new Object[]{}));
                    return;
                }
                super.click(evt);
            } else {
                Object obj = this.getModel().getValue(MODEL_KEY);
                // 未选择体系时提示选择体系
                if (obj == null || "0".equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin",
                            new Object[]{}));
                    return;
                }
                super.click(evt);
            }
        }else{
            super.click(evt);
        }
    }


    private void initBgmdHome(){
        this.getView().setVisible(aFalse,"flexpanelap122");
        // The id passed in the show parameter is only a fallback, used when the user has no
        // remembered model.
        long modelId = getModelIdFromCustomParam();
        if(isBgmd()){
            // 有权限的体系
            Set<Long> userPerModelSet = userPerModelSet();
            // With no permitted model at all, KEY_MODEL_ID is set to 0, a tip asks the user to
            // create a model, and the summary controls are hidden.
            if(userPerModelSet.isEmpty()){// 没有权限，不显示简介
                this.getView().showTipNotification(ResManager.loadKDString("请新建体系。", "BGMDHomePlugin_1",
                        "epm-eb-formplugin", new Object[]{}));
                setCustomModelParamValue(0);
                this.getView().setVisible(aFalse, "ldsum", "labeld", "dsum", "labelap42", "msum", "labelap421");
            }else{
                this.getView().setVisible(aFalse, "imaged111","labeld111","imaged11","labeld11");
                DynamicObject historyModel = userHistoryModel();
                // 该用户没有历史体系数据，取传递参数
                if (historyModel != null) {
                    // The remembered model wins over the passed id.
                    modelId = historyModel.getLong("id");
                    // 上次保存的体系不在权限范围内，重新计算体系
                    if (!userPerModelSet.contains(modelId)) {
                        // A remembered model outside the permitted set is swapped for the first id
                        // the set's iterator gives, and that model is reloaded so the field and
                        // label match it.
                        modelId = userPerModelSet.iterator().next();
                        historyModel = BusinessDataServiceHelper
                                .loadSingleFromCache(modelId, "epm_model", "id,number,shownumber,name");
                    }
                    setCustomModelParamValue(modelId);
                    this.getModel().setValue(MODEL_KEY, historyModel);
                    Label label = (Label) getControl("model_name");
                    if (label != null) {
                        // A model that failed to load leaves the label empty rather than failing.
                        label.setText(historyModel == null ? "" : historyModel.getString("name"));
                    }
                } else if(modelId==0){
                    setCustomModelParamValue(0);
                    // 将模型概览相关功能隐藏
                    this.getView().setVisible(aFalse, "ldsum");// 模型概览币种
                    this.getView().setVisible(aFalse, "labeld");// 模型概览体系名称
                    // 弹出请选择体系提示。
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BGMDHomePlugin_0", "epm-eb-formplugin",
                            new Object[]{}));
                }
            }
        }
    }

    private boolean isBgmd() {
        // Compares the application type resolved for this view; any other type, or none, gives
        // false.
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
        return ApplicationTypeEnum.BGMD == applicationTypeEnum;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        final String key = event.getProperty().getName();
        if (MODEL_KEY.equals(key)) {
            // Only the model field gets the model filter; other F7 fields open unfiltered.
            PluginUtils.setModelFilter(event, this.getView());
        }
    }

    /**
     * 获取用户历史选的体系
     *
     * @return 体系动态实体
     */
    private DynamicObject userHistoryModel() {
        // 获取页面保存手动选择体系
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_KEY, false);
        // Returns null when no usable id was remembered, and the caller then falls back to the
        // passed parameter.
        if (IDUtils.isNotNull(modelId)) {
            return BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model",
                    "id,number,shownumber,name");
        }
        return null;
    }

    private void setCustomModelParamValue(long modelId) {
        this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
    }

    private long getModelIdFromCustomParam() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // A missing parameter counts as 0, meaning no model.
        return modelId == null ? 0 : modelId;
    }

    /**
     * 存在父页面时重新设置appPageId
     */
    private void resetAppPageId(){
        if (this.getView().getParentView() != null) {
            this.getPageCache().put("appPageId", this.getView().getParentView().getPageId());
        }
    }

    /**
     * 有权限的模型
     *
     * @return 有权限的模型id集合
     */
    private Set<Long> userPerModelSet(){
        // The permitted set is the union of three sources: function permission on this form's
        // entity, models limited to the user as administrator, and models reached through the
        // user's roles.
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        // 有fun权限的模型
        Set<Long> userPerModelSet = FunPermissionHelper.getEffectiveByPermModel(this.getView().getEntityId(),application);
        // 有管理员权限的模型
        Set<Long> manageModelids = MemberPermHelper.getLimitedModelListByUser();
        // 有角色权限的模型
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application);
        // 获取的权限模型集合
        userPerModelSet.addAll(manageModelids);
        // Ids found in more than one source appear once, because the result is a set.
        userPerModelSet.addAll(perRoleids);
        return userPerModelSet;

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals(MODEL_KEY)) {
            Object obj = this.getModel().getValue(MODEL_KEY);
            if (obj != null) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                // 保存缓存
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                // 设置自定义参数模型
                this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", modelId);
                // 存在父页面时重新设置appPageId
                resetAppPageId();
                // Passing a null event reruns only the parent's load for the new model. This
                // class's own selection logic and the upgrade are not repeated.
                super.afterCreateNewData(null);
            }
        }
    }

}
