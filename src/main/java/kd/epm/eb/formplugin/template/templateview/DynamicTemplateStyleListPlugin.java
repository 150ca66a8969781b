/*
 * Backs the list of template style schemes (eb_templatestyle records) and handles the delete,
 * rename and set-default operations on a single selected row. Each handler checks the row and then
 * opens a confirmation box or a modal form. The answer comes back through confirmCallBack or
 * closedCallBack, matched by the callback ids set here. Both callbacks read the selected row
 * again, so the selection must still be the one that started the operation. When the affected
 * style equals the "curr_style_id" parameter the list was opened with, sendAction passes a
 * "rename" or "delete" command to the parent page's MainPage plugins.
 */
package kd.epm.eb.formplugin.template.templateview;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

public class DynamicTemplateStyleListPlugin extends AbstractListPlugin implements MainPage, DynamicTemplateConstant {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        ListSelectedRowCollection selectedRows = getSelectedRows();
        // With no selected row or several selected rows, none of the three handlers runs.
        if (selectedRows.size() != 1) return;// 只处理单行操作

        switch (key) {
            case "delete":// 删除
                deleteTemplateStyle();
                break;
            case "rename":// 重命名
                renameTemplateStyle();
                break;
            case "set_default":// 设为默认
                setDefaultTemplateStyle();
                break;
            default:
                break;
        }
    }

    /**
     * Reads only the preset flag. A missing or preset record stops here with a tip. Otherwise it
     * opens the eb_templatestyle form modally in EDIT status on that primary key. The form's reply
     * is handled under "rename_closed_callback" in closedCallBack.
     */
    public void renameTemplateStyle() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.size() == 1) {
            // 获取样式方案id
            Long templateStyleIdLong = (Long) selectedRows.get(0).getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id", "=", templateStyleIdLong);
            // With a single argument, String.join yields just "preset".
            String selectFieldsString = String.join(",", "preset");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templatestyle", selectFieldsString, qFilter.toArray());
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("待修改的样式方案为空。", "DynamicTemplateStyleListPlugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (dynamicObject.getBoolean("preset")) {
                this.getView().showTipNotification(ResManager.loadKDString("预制方案不允许修改名称。", "DynamicTemplateStyleListPlugin_10", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // 获取TemplateStylePojo
            TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(templateStyleIdLong);

            // 传入对象TemplateStylePojo
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId("eb_templatestyle");
            // The pojo is passed as a Base64 string. DynamicTemplateStylePlugin deserializes it
            // again, both for the duplicate-name check and to learn which id to update.
            formShowParameter.setCustomParam("stylePojo", SerializationUtils.serializeToBase64(templateStylePojo));
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setPkId(templateStyleIdLong);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCaption(ResManager.loadKDString("方案重命名", "DynamicTemplateStyleListPlugin_7", "epm-eb-formplugin", new Object[0]));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "rename_closed_callback"));
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * Runs four checks in order: the id is not null or zero, the record exists, it is not preset,
     * and it is not the default. Only if all pass does an OK/Cancel confirmation appear. The
     * actual deletion happens in confirmCallBack under "delete_confirm_callback".
     */
    public void deleteTemplateStyle() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.size() == 1) {
            Long templateStyleIdLong = (Long) selectedRows.get(0).getPrimaryKeyValue();
            if (ObjUtils.nullOrZero(templateStyleIdLong)) {
                this.getView().showTipNotification(ResManager.loadKDString("待删除的样式方案为空。", "DynamicTemplateStyleListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            QFilter qFilter = new QFilter("id", "=", templateStyleIdLong);
            String selectFieldsString = String.join(",", "isdefault","preset");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templatestyle", selectFieldsString, qFilter.toArray());
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("待删除的样式方案为空。", "DynamicTemplateStyleListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }

            if (dynamicObject.getBoolean("preset")) {
                this.getView().showTipNotification(ResManager.loadKDString("预制方案不允许删除。", "DynamicTemplateStyleListPlugin_8", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Preset is checked first, so a row that is both preset and default gets the preset
            // message.
            if(dynamicObject.getBoolean("isdefault")){
                this.getView().showTipNotification(ResManager.loadKDString("默认方案不允许删除，请先指定其他默认方案后再删除。", "DynamicTemplateStyleListPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("样式方案将被删除，删除后所有引用该样式方案的报表将重置为默认样式方案，请确认。", "DynamicTemplateStyleListPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm_callback", this));
        }
    }

    /**
     * 设置为默认方案
     */
    public void setDefaultTemplateStyle() {
        // Does no validation of its own. It passes the style id and model to the
        // eb_templatestyleconfirm page. That page's return value, "applyall" or "applyonly",
        // decides the outcome in closedCallBack.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.size() == 1) {
            Long templateStyleIdLong = (Long) selectedRows.get(0).getPrimaryKeyValue();

            // 打开设为默认的确认页面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_templatestyleconfirm");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("styleId", templateStyleIdLong);
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "set_default_confirm_callback"));
            this.getView().showForm(formShowParameter);

        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        // 删除确认
        if ("delete_confirm_callback".equals(key)) {
            // Only a Yes result deletes; Cancel or any other result leaves everything unchanged.
            if (messageBoxClosedEvent.getResultValue().equals(MessageBoxResult.Yes.name())) {
                // The id is taken from the current selection, not from the confirmation, so it
                // relies on the selection not having changed while the box was open.
                Long templateStyleIdLong = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
                // 删除样式方案
                DbUtils.txHandle(() -> {
                    TemplateProcessHelper.deleteTemplateStyle(templateStyleIdLong);
                });
                this.refreshData();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DynamicTemplateStyleListPlugin_4", "epm-eb-formplugin", new Object[0]));
                MultiLangEnumBridge opNameBridge =new MultiLangEnumBridge("样式方案删除","DynamicTemplateStyleListPlugin_5", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge =new MultiLangEnumBridge("删除样式方案%1$s","DynamicTemplateStyleListPlugin_6", "epm-eb-formplugin");

                // The deleted style's id is written into the log description as its %1$s argument.
                OperationLogUtil.log(this.getBizAppId(),this.getBizEntityNumber(), "delete", "delete", opNameBridge, opDescBridge, new String[]{templateStyleIdLong.toString()});
                // If the deleted style is the one the parent page uses now, a default style for
                // the model is obtained and its row is selected. The parent is then told to switch
                // to it through a "delete" command carrying that id.
                Long currStyleId = (Long)this.getView().getFormShowParameter().getCustomParam("curr_style_id");
                if(IDUtils.equals(templateStyleIdLong, currStyleId)){
                    Long defaultTemplateStyleId = TemplateService.getInstance().insertDefaultTemplateStylePojo(this.getModelId());
                    this.selectRow(defaultTemplateStyleId);
                    this.sendAction("delete", defaultTemplateStyleId);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionIdString = closedCallBackEvent.getActionId();

        switch (actionIdString) {
            case "rename_closed_callback": {
                // The edit form returns data only from its OK path, so a dialog closed any other
                // way leaves styleId empty.
                Long styleId = (Long) closedCallBackEvent.getReturnData();
                Long currStyleId = (Long)this.getView().getFormShowParameter().getCustomParam("curr_style_id");
                // The refresh runs before the check, so the list reloads even when the parent is
                // not notified.
                refreshData();
                // 修改当前使用的方案
                if (IDUtils.isNull(styleId)
                        || !IDUtils.equals(styleId,currStyleId) ) {
                    return;
                }
                this.sendAction("rename", currStyleId);
                break;
            }
            case "set_default_confirm_callback": {
                // Any value other than "applyall" or "applyonly", including none, does nothing.
                String action = (String) closedCallBackEvent.getReturnData();
                if("applyall".equals(action)){
                    Long confirmStyleId = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
                    Long confirmModelId = getModelId();
                    this.applyStyleToAll(confirmStyleId, confirmModelId);
                }else if("applyonly".equals(action)){
                    Long confirmStyleId = (Long) getSelectedRows().get(0).getPrimaryKeyValue();
                    // "applyonly" just marks the style as default; existing templates keep their
                    // current style.
                    TemplateProcessHelper.setDefaultTemplateStyleById(confirmStyleId);
                    refreshData();
                }
                break;
            }
            default:
                break;
        }
    }

    public void refreshData() {
        // Reloads the billlistap list control so that changed flags, names and deleted rows are
        // shown.
        BillList billlistap = this.getControl("billlistap");
        billlistap.refreshData();
    }

    /**
     * 设为默认方案，并应用到当前体系下类型为1的所有模板
     */
    private void applyStyleToAll(Long styleId, Long modelId) {
        // Sets the default and rewrites the templates in one DbUtils.txHandle call. If the style
        // row cannot be found, the lambda returns after setting the default and no template
        // changes. Example: a model has three templates of type "1" and the style's number is S1.
        // Each template's templatestylenumber becomes S1, and all three are saved in a single
        // update. Templates refer to a style by its number, not by its id.
        DbUtils.txHandle(() -> {
            // 设置为默认方案
            TemplateProcessHelper.setDefaultTemplateStyleById(styleId);

            // 将这些模板批量修改为该方案
            QFilter styleFilter = new QFilter("id", "=", styleId);
            DynamicObject styleDo = QueryServiceHelper.queryOne("eb_templatestyle", "number", styleFilter.toArray());
            if (styleDo == null) {
                return;
            }
            String styleNumber = styleDo.getString("number");
            QFilter templateFilter = new QFilter("model", "=", modelId)
                    .and(new QFilter("templatetype", "=", "1"));
            String selectFields = String.join(",", "id", "templatestylenumber");
            DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity", selectFields, templateFilter.toArray());
            if (templates != null && templates.length > 0) {
                for (DynamicObject template : templates) {
                    template.set("templatestylenumber", styleNumber);
                }
                SaveServiceHelper.update(templates);
            }
        });
        // Runs after the transaction block, so the list shows the new default flag.
        this.refreshData();

    }

    /**
     * 选中defaultTemplateStyleId对应的行
     */
    public void selectRow(Long defaultTemplateStyleId) {
        BillList billlistap = this.getControl("billlistap");
        // Searches only the rows the list holds now. The first row whose key matches is selected;
        // with no match, nothing is selected.
        ListSelectedRowCollection allRows = billlistap.getCurrentListAllRowCollection();
        for (int i = 0; i < allRows.size(); ++i) {
            if (IDUtils.equals(defaultTemplateStyleId,(Long)allRows.get(i).getPrimaryKeyValue())) {
                billlistap.selectRows(i);
                break;
            }
        }

    }


    /**
     * 通知父页面改名或删除动态模板
     */
    public void sendAction(String operationKey, Object... params) {
        // Needs a parent view, since both the plugin proxy and the target come from
        // getParentView(). Every parent plugin that implements MainPage gets a CommandParam
        // addressed to "eb_dynamictemplate2", carrying the operation key and parameters.
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getParentView().getService(FormViewPluginProxy.class);
        this.getView().getParentView().activate();
        pluginProxy.getPlugIns().forEach(plugin -> {
            if (MainPage.class.isAssignableFrom(plugin.getClass())) {
                CommandParam commandParam = new CommandParam("", "eb_dynamictemplate2", operationKey, params);
                ((MainPage) plugin).sendMsg(this.getView().getParentView(), commandParam);
            }

        });
        // Sends the actions queued on the parent view so that the command and the activation reach
        // it.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 获取模型ID
     */
    private Long getModelId() {
        // "model" is a custom parameter set by whoever opened this list. It is passed on to the
        // rename form and the set-default confirmation page.
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }



    /**
     * Supplies the app id for OperationLogUtil.log after a delete.
     */
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public String getBizEntityNumber() {
        // Supplies the entity name of this list's model for the operation log.
        return this.getModel().getDataEntityType().getName();
    }
}
