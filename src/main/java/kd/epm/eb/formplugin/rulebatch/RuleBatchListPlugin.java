/*
 * Runs the list page of rule batch schemes for one model: opening, creating, copying, deleting,
 * exporting and importing them. The page context arrives as JSON in the custom params, is stored
 * in the page cache by afterCreateNewData, and is read back from the cache by the toolbar
 * handlers, setFilter and closedCallBack. Toolbar clicks reach itemClick through the listener
 * added in registerListener. Deleting takes two steps: itemClick checks the selection and opens a
 * confirmation dialog with the action id btn_delete, and closedCallBack does the deletion under a
 * lock once the dialog returns "btnok". Both setFilter and refreshBillList restrict the list to
 * the cached model id.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.transfer.constants.TransCategoryEnum;
import kd.epm.eb.business.transfer.constants.TransImportStatusEnum;
import kd.epm.eb.business.transfer.core.TableRelationEnum;
import kd.epm.eb.business.transfer.core.TransferExportService;
import kd.epm.eb.business.transfer.rulebatch.RuleBatchExportHandler;
import kd.epm.eb.business.transfer.template.TemplateTransferHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import org.apache.commons.lang3.StringUtils;

/**
 * List plugin whose handlers each catch their exceptions and pass them to
 * CommonServiceHelper.dealException, so a failure is handled there instead of escaping the event.
 */
public class RuleBatchListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleBatchListPlugin.class);

    /**
     * Toolbar item keys matched in itemClick; btn_delete is also reused as the close callback
     * action id that closedCallBack switches on.
     */
    public static final String btn_refresh = "btn_refresh" ;
    public static final String btn_add     = "btn_add" ;
    public static final String btn_copy    = "btn_copy" ;
    public static final String btn_delete  = "btn_delete" ;

    @Override
    public void registerListener(EventObject e){
        // Adding the click listener on "toolbarap" is what makes the toolbar buttons reach
        // itemClick at all.
        try {
            super.registerListener(e);
            this.addItemClickListeners("toolbarap");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#registerListener", ex);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        try {
            // The context is only cached once afterCreateNewData has run, so it can be null here;
            // in that case no model restriction is added and only the ordering applies.
            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class) ;
            if( ruleBatchListPageContextPojo != null ) {
                e.getQFilters().add(new QFilter("model", QCP.equals, ruleBatchListPageContextPojo.getModelIdLong())) ;
            }
            // Newest ids first, e.g. ids 5, 12, 9 are listed as 12, 9, 5.
            e.setOrderBy("id desc");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#setFilter", ex);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            FormShowParameter formShowParameter = (FormShowParameter) this.getView().getFormShowParameter() ;
            Map<String, Object> customParamMap = formShowParameter.getCustomParams() ;
            // The caller must put the context JSON under the fully qualified class name of
            // RuleBatchListPageContextPojo; ObjUtils.getString turns the raw map value into the
            // string that is parsed.
            String jsonString = ObjUtils.getString(customParamMap.get(RuleBatchListPageContextPojo.class.getName())) ;
            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = (RuleBatchListPageContextPojo) JsonUtils.readValue(jsonString, RuleBatchListPageContextPojo.class) ;
            // Every toolbar handler and closedCallBack read the context from the page cache, so it
            // must be stored before the list is first refreshed or any button is used.
            CacheUtils.put(this.getPageCache(), ruleBatchListPageContextPojo);
            refreshBillList(this.getView(), ruleBatchListPageContextPojo);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancels the default hyperlink handling so that the focused row's primary key is
            // opened in OPEN mode through RuleBatchUtils instead.
            args.setCancel(Boolean.TRUE);
            BillList billList = this.getView().getControl("billlistap");
            RuleBatchUtils.open( this.getView(),
                    new OpenRuleBatchPojo()
                            .setRuleBatchIdLong(ObjUtils.getLong(billList.getFocusRowPkId()))
                            .setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name())
            );
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#billListHyperLinkClick", e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);

            String itemKeyString = evt.getItemKey() ;
            // Keys that match no case fall through and do nothing; the export, import and report
            // keys are plain literals rather than the constants above.
            switch ( itemKeyString ) {
                case btn_refresh: {
                    LambdaUtils.run(() -> {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class) ;
                        refreshBillList(this.getView(), ruleBatchListPageContextPojo);
                    });
                    break ;
                }
                case btn_add: {
                    LambdaUtils.run(() -> {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class) ;
                        // A new scheme is tied to the cached model id, so this branch relies on
                        // the context having been cached.
                        RuleBatchUtils.open(
                                this.getView(),
                                new OpenRuleBatchPojo()
                                        .setModelIdLong(ruleBatchListPageContextPojo.getModelIdLong())
                                        .setTypeString(OpenRuleBatchPojoTypeEnum.NEW.name())
                        ) ;
                    });
                    break ;
                }
                case btn_copy: {
                    LambdaUtils.run(() -> {
                        BillList billList = this.getView().getControl("billlistap");
                        // Copy needs exactly one selected row; with none or with two rows
                        // selected, only the tip is shown and nothing opens.
                        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择一条", "RuleBatchListPlugin_3", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        // The id list can only hold one element here, because of the size check
                        // above, so index 0 is the row being copied.
                        List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        RuleBatchUtils.open(
                                this.getView(),
                                new OpenRuleBatchPojo()
                                        .setRuleBatchIdLong(ruleBatchIdLongList.get(0))
                                        .setTypeString(OpenRuleBatchPojoTypeEnum.COPY.name())
                        ) ;
                    });
                    break ;
                }
                case btn_delete: {
                    LambdaUtils.run(() -> {
                        BillList billList = this.getView().getControl("billlistap");
                        // Delete accepts any number of rows from one upward, unlike copy.
                        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0 ) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条", "RuleBatchListPlugin_2", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class) ;
                        // The check runs before the dialog opens and again inside the lock in
                        // closedCallBack, so the selection is re-checked if anything changes while
                        // the dialog is open.
                        RuleBatchUtils.deleteRuleBatchCheck( ruleBatchListPageContextPojo.getModelIdLong(),
                                billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList())
                        ) ;
                        // The callback's action id btn_delete routes the dialog result to the
                        // matching case in closedCallBack.
                        openDynamicAlert(this.getView(), new CloseCallBack(this, btn_delete)) ;
                    });
                    break ;
                }
                case "btn_export": {
                    export();
                    break;
                }
                case "btn_import":{
                    importRuleBatch();
                    break;
                }
                case "btn_export_all": {
                    exportAll();
                    break;
                }
                case "btn_report": {
                    openImportReport();
                    break;
                }

            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#itemClick", e);
        }
    }

    /**
     * Builds a 460px by 350px confirmation dialog with a delete prompt; the caller's CloseCallBack
     * decides which plugin and action id receive the user's answer.
     */
    public static void openDynamicAlert(IFormView formView, CloseCallBack closeCallBack)  {
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo() ;
        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin", new Object[0]));
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("确定是否删除？", "RuleBatchListPlugin_5", "epm-eb-formplugin", new Object[0]));
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo, closeCallBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);

            String actionIdString = closedCallBackEvent.getActionId() ;
            // Only btn_delete is handled; results from other action ids are ignored after the
            // superclass has seen them.
            switch ( actionIdString ) {
                case btn_delete: {
                    LambdaUtils.run(() -> {
                        // Nothing is deleted when the dialog returns no data or only blank text.
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData()) ;
                        if( StringUtils.isBlank(jsonString) ) {
                            return ;
                        }
                        ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class) ;
                        // Only a parsed result whose type is exactly "btnok" proceeds; any other
                        // type, or a missing one, returns without deleting.
                        if( returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())
                                || !"btnok".equals(returnDataToParentPojo.getTypeString()) ) {
                            return ;
                        }
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class) ;

                        // The lock key joins the RuleManagePlugin3 class name with the model id;
                        // e.g. model 100 gives that class name followed by "100", so the lock
                        // applies per model.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchListPageContextPojo.getModelIdLong(), () -> {
                            BillList billList = this.getView().getControl("billlistap");
                            // The ids are read from the list's current selection at confirmation
                            // time, not captured when the button was clicked.
                            List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                            // 删除前check
                            RuleBatchUtils.deleteRuleBatchCheck(ruleBatchListPageContextPojo.getModelIdLong(), ruleBatchIdLongList) ;
                            // Schemes are deleted first and the member quote records of type
                            // RULE_BATCH for the same ids are removed afterwards, all inside the
                            // lock.
                            RuleBatchUtils.delete(
                                    ruleBatchListPageContextPojo.getModelIdLong(),
                                    ruleBatchIdLongList
                            );
                            // 删除引用数据
                            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{ MemberQuoteResourceEnum.RULE_BATCH.getType(), ruleBatchIdLongList });

                            // The refresh also clears the selection, so the deleted rows cannot
                            // stay selected for a later action.
                            refreshBillList(this.getView(), ruleBatchListPageContextPojo);
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleBatchListPlugin_1", "epm-eb-formplugin", new Object[0]));
                            writeLog("delete", new MultiLangEnumBridge("删除","AnalyzeListSet_1","epm-eb-formplugin"), new MultiLangEnumBridge( "删除成功", "DiffAnalyzeSchemeListPlugin_0", "epm-eb-formplugin"));
                        }) ;

                    });
                    break ;
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#closedCallBack", e);
        }
    }


    /**
     * Resets the list filter to the context's model id, clears the selection and reloads; the
     * context must not be null, because its model id is read directly.
     */
    public static void refreshBillList(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo ) {
        BillList billList = formView.getControl("billlistap");
        billList.setFilter(new QFilter("model", QCP.equals, ruleBatchListPageContextPojo.getModelIdLong()));
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Exports only the selected schemes: bizParam carries both modelId and batchIds for
     * RuleBatchExportHandler, the returned URL is registered for temp file checking and then sent
     * to the client as a download action.
     */
    private void export() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // At least one row must be selected, otherwise a tip is shown and no file is produced.
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条批量规则方案。", "RuleBatchListPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        }
        RuleBatchListPageContextPojo pojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class);
        Long modelId = pojo.getModelIdLong();
        List<Long> batchIds = selectedRows.stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("modelId", modelId);
        bizParam.put("batchIds", batchIds);
        String downloadUrl = TransferExportService.getInstance().exportData(modelId, bizParam, new RuleBatchExportHandler());
        ImportAndExportUtil.addTempFileCheck(downloadUrl, "eb_rulebatch", ApplicationTypeEnum.BGMD.getAppnum(), (int)(10000));
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", downloadUrl);
        String modelName = TemplateTransferHelper.getModelNameById(modelId);
        // 导出批量规则方案成功，体系:%1 ,批量规则方案编码：%2
        DynamicObjectCollection batchObjs = QueryServiceHelper.query("eb_rulebatch", "number", new QFilter("id", QCP.in, batchIds).toArray());
        String numbers = batchObjs.stream().map(e -> e.getString("number")).collect(Collectors.joining(","));
        MultiLangEnumBridge exportOpName = new MultiLangEnumBridge("导出批量规则方案","RuleBatchListPlugin_15", "epm-eb-formplugin");
        MultiLangEnumBridge exportOpDesc = new MultiLangEnumBridge("导出批量规则方案成功，体系：%1$s，编码：%2$s。", "RuleBatchListPlugin_16", "epm-eb-formplugin");
        // The model name and the joined numbers fill the %1$s and %2$s placeholders of the log
        // description, in that order.
        writeLogWithEntityNumber("eb_rulebatch", numbers, "export", exportOpName, exportOpDesc, new String[]{modelName, numbers});
    }

    /**
     * Exports every scheme of the cached model: bizParam carries only modelId, without batchIds,
     * and the rest of the download and logging path matches export.
     */
    private void exportAll() {
        RuleBatchListPageContextPojo pojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class);
        Long modelId = pojo.getModelIdLong();
        // When the model has no schemes, the user is warned and no export is started.
        boolean exists = QueryServiceHelper.exists("eb_rulebatch", new QFilter("model",QCP.equals,modelId).toArray());
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前列表无数据，请确认查询条件后重试。", "RuleBatchListPlugin_18", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> bizParam = new HashMap<>(16);
        bizParam.put("modelId", modelId);

        String downloadUrl = TransferExportService.getInstance().exportData(modelId, bizParam, new RuleBatchExportHandler());
        ImportAndExportUtil.addTempFileCheck(downloadUrl, "eb_rulebatch", ApplicationTypeEnum.BGMD.getAppnum(), (int)(10000));
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", downloadUrl);
        String modelName = TemplateTransferHelper.getModelNameById(modelId);
        MultiLangEnumBridge exportAllOpName = new MultiLangEnumBridge("导出批量规则方案","RuleBatchListPlugin_15", "epm-eb-formplugin");
        MultiLangEnumBridge exportAllOpDesc = new MultiLangEnumBridge("全量导出批量规则方案成功，体系：%1$s。", "RuleBatchListPlugin_17", "epm-eb-formplugin");
        // No single entity number fits a full export, so null is passed and only the model name
        // fills the description.
        writeLogWithEntityNumber("eb_rulebatch", null, "export", exportAllOpName, exportAllOpDesc, new String[]{modelName});
    }

    /**
     * Opens the generic import page in a main new tab, passing the model id and the RULEBATCH
     * business type as custom params.
     */
    private void importRuleBatch() {
        RuleBatchListPageContextPojo pojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class);
        Long modelId = pojo.getModelIdLong();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_bizimportpage");
        showParameter.setCaption(ResManager.loadKDString("批量规则方案导入", "RuleBatchListPlugin_13", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("modelId",modelId);
        showParameter.setCustomParam("bizType", TableRelationEnum.RULEBATCH.name());
        // The page id is the current page id plus, e.g., "100_RULEBATCH" for model 100, so imports
        // for one model and type from this list share one page id.
        String key = modelId+"_"+TableRelationEnum.RULEBATCH.name();
        showParameter.setPageId(this.getView().getPageId()+key);
        XKMerge.setMainNewTabPage(this.getView(), showParameter, this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the import record list for this model's rule batch imports, filtered on import status,
     * category and importstatus values "1" and "2", with the newest imports first.
     */
    private void openImportReport() {
        RuleBatchListPageContextPojo pojo = CacheUtils.get(this.getPageCache(), RuleBatchListPageContextPojo.class);
        Long modelId = pojo.getModelIdLong();
        String bizType = TableRelationEnum.RULEBATCH.name();
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("bos_list");
        listParam.setBillFormId("eb_bizimport_record");
        listParam.setCaption(ResManager.loadKDString("批量规则方案导入报告", "RuleBatchListPlugin_14", "epm-eb-formplugin", new Object[0]));
        // Each condition is added with and, so a record is listed only if it meets all five
        // filters.
        QFilter filter = new QFilter("bizimport.model", QCP.equals, modelId);
        filter = filter.and("bizimport.status", QCP.in, Arrays.asList(TransImportStatusEnum.SUCCESS.getType(), TransImportStatusEnum.FAIL.getType()));
        filter = filter.and("category", QCP.in, Arrays.asList(TransCategoryEnum.WAIT_IMPORT.getType(), TransCategoryEnum.ERROR.getType()));
        filter = filter.and("importstatus", QCP.in, Arrays.asList("1", "2"));
        filter = filter.and("bizimport.biztype", QCP.equals, bizType);
        listParam.getListFilterParameter().getQFilters().add(filter);
        listParam.getListFilterParameter().setOrderBy("bizimport.createdate desc");
        OpenStyle openStyle = listParam.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);

        // The "_report" suffix keeps this page id apart from the import page id built in
        // importRuleBatch for the same model.
        String reportKey = modelId+"_"+bizType+"_report";
        listParam.setPageId(this.getView().getPageId()+reportKey);
        this.getView().showForm(listParam);
    }


}
