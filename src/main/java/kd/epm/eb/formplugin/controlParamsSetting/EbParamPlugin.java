/*
 * Stores one parameter record per model and parameter number in eb_paramsetting, with every field
 * of the form kept together as JSON in value. On a new form the saved JSON is read back and
 * matching fields are filled. On the save operation the fields are collected, written over the
 * record's value and saved. validateBeforeSave, getIgnoreProperties and afterSave are hooks for
 * subclasses.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;

/**
 * 体系参数的设置界面：参数（编号取界面参数 paramnumber，没有时为表单编号）的值存于参数设置（eb_paramsetting：model、number、value），
 * value 为字段到值的 JSON。打开时载入各字段，保存（操作 save）时校验后写入。
 */
public class EbParamPlugin extends AbstractFormPlugin {

    private static final String ENTITY = "eb_paramsetting";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setParams();
    }

    /** 体系中已保存的参数值；没有时为 null */
    protected ParamSettingModel getParamSettingModel() {
        DynamicObject row = loadRow();
        // A null return tells setParams there is nothing to load.
        return row == null ? null : new ParamSettingModel(JSON.parseObject(row.getString("value")));
    }

    /** 把已保存的值载入界面字段，不载入忽略的字段 */
    protected void setParams() {
        ParamSettingModel paramSettingModel = getParamSettingModel();
        if (paramSettingModel == null) {
            return;
        }
        List<String> ignoreProperties = getIgnoreProperties();
        JSONObject params = (JSONObject) paramSettingModel.getParamsWithDateType();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Keys that are ignored, or that are no longer fields of this form, are skipped, so
            // stored JSON with extra keys still loads.
            if (!ignoreProperties.contains(entry.getKey()) && getModel().getDataEntityType().getProperties().containsKey(entry.getKey())) {
                getModel().setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    /** 不按字段保存、载入的字段 */
    protected List<String> getIgnoreProperties() {
        // The default ignores nothing; subclasses override it, and both loading and saving consult
        // it.
        return new ArrayList<>(16);
    }

    /** 要保存的值：界面各字段（忽略的除外） */
    protected PsResultModel getCustomParams() {
        PsResultModel result = new PsResultModel();
        List<String> ignoreProperties = getIgnoreProperties();
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            // The id field is always left out, along with the ignored fields.
            if (!ignoreProperties.contains(property.getName()) && !"id".equals(property.getName())) {
                ((Map<String, Object>) result.getParams()).put(property.getName(), getModel().getValue(property.getName()));
            }
        }
        return result;
    }

    /**
     * Returning false cancels the save before anything is loaded or written.
     */
    public boolean validateBeforeSave() {
        return true;
    }

    public void afterSave() {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Other operations pass through untouched.
        if (!"save".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            return;
        }
        if (!validateBeforeSave()) {
            args.setCancel(true);
            return;
        }
        DynamicObject row = loadRow();
        // With no stored row, a new one gets this model and number; an existing row keeps them,
        // and only its value is replaced.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", getModelId());
            row.set("number", getParamNumber());
        }
        // The whole JSON is rewritten, so values of fields that are no longer collected are
        // dropped.
        row.set("value", JSON.toJSONString(getCustomParams().getParams()));
        SaveServiceHelper.save(new DynamicObject[]{row});
        afterSave();
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EbParamPlugin_0", "epm-eb-formplugin"));
    }

    private String getParamNumber() {
        String number = getView().getFormShowParameter().getCustomParam("paramnumber");
        // Without the paramnumber parameter the form id serves as the number, so each form keeps
        // its own record per model.
        return number == null ? getView().getFormId() : number;
    }

    private DynamicObject loadRow() {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "model,number,value",
                new QFilter("model", "=", getModelId()).and("number", "=", getParamNumber()).toArray());
    }
}
