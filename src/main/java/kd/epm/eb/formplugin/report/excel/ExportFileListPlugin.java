/*
 * Drives a list page of export records (eb_exportfilelist) for one model, with toolbar actions to
 * download files, delete records, cancel running exports and continue timed-out exports. Download
 * sends a client download action for each selected row that has a url and raises its download
 * count. Delete goes through a confirm dialog, with the selected ids kept in the page cache until
 * the answer comes back. Continue export runs in two phases: handleContinueExport checks the
 * selection and writes the source log id and timeout to the page cache, then opens an async form
 * whose task calls asyncTask, which reads them back, submits the continuation and, if enabled,
 * polls the new record until it reaches a final status.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportFileListPlugin extends AbstractFormPlugin implements SetFilterListener, IViewPluginAsyncTask {

    /**
     * Temp file cache, created on the first getCache call; delete removes the entry keyed by each
     * deleted record's url.
     */
    private TempFileCache cache;


    private static final Log log = LogFactory.getLog(ExportFileListPlugin.class);
    /**
     * Action id passed to showAsyncForm and matched again in asyncTask to start the
     * continue-export work.
     */
    private static final String ASYNC_CONTINUE_EXPORT = "ASYNC_CONTINUE_EXPORT";
    /**
     * Page cache keys that carry the timeout (in seconds) and the export log id from
     * handleContinueExport to taskAsyncContinueExport, and are rewritten after submission to point
     * at the continuation's record.
     */
    private static final String CACHE_EXPORT_TIMEOUT = "CONTINUE_EXPORT_TIMEOUT";
    private static final String CACHE_EXPORT_LOG_ID = "CONTINUE_EXPORT_LOG_ID";

    /**
     * Pause before each status read while polling, so the first read happens about 3 s after
     * submission.
     */
    private static final int POLL_INTERVAL_MS = 3000;

    @Override
    public void initialize() {
        super.initialize();

        // Registers this plugin on the list so that setFilter below can rewrite the list's query
        // filters.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar clicks to itemClick, which dispatches on the item key.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Syncs the export log list for the current model before the page is first shown; the
        // refresh operation repeats this.
        ExportLogService.getInstance().refreshExportLogList(getModelId());
        // When opened from eb_exportdata_bg, the cancel and continue-export buttons are hidden, so
        // those branches cannot be reached from that page.
        if ("eb_exportdata_bg".equals(this.getView().getFormShowParameter().getCustomParam("sourceFormId"))){
            this.getView().setVisible(false, "btn_cancelexport");
            this.getView().setVisible(false, "btn_continueexport");
        }
    }


    @Override
    public Long getModelId() {
        // Model id comes from the "model" custom parameter; setFilter, the refresh calls and cache
        // clearing on delete all depend on it.
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        return IDUtils.toLong(model);
    }

    private BillList getBillList() {
        BillList billlistap = (BillList)this.getControl("billlistap");
        return billlistap;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // On the refresh operation, the log list is synced before the operation goes on, so the
        // reloaded list shows current records.
        if (formOperate.getOperateKey().equals("refresh")) {
            ExportLogService.getInstance().refreshExportLogList(getModelId());
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_download".equals(itemKey)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                // Loads full records rather than querying, because downloadcount is changed on
                // these objects and saved with SaveServiceHelper.update after the loop.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_exportfilelist", "id,url,filename,downloadcount", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                int hasUrlCount = 0;
                List<String> fileName = new ArrayList(16);
                DynamicObject[] rows = dynamicObjects;
                int rowCount = dynamicObjects.length;

                for(int index = 0; index < rowCount; ++index) {
                    DynamicObject dy = rows[index];
                    // Rows with an empty url are skipped entirely: no download action, no count
                    // increase and no file name in the operation log.
                    if (!StringUtil.isEmptyString(dy.getString("url"))) {
                        // Registers the url with addTempFileCheck under a form id:
                        // bgm_rptpreparation for the EB app; otherwise one chosen from the cached
                        // report type or the parent form.
                        if(ApplicationTypeEnum.EB.getAppnum().equals(getBizAppId())){
                             ImportAndExportUtil.addTempFileCheck(dy.getString("url"), "bgm_rptpreparation", ApplicationTypeEnum.EB.getAppnum(),10000);
                        }else {
                            // If "current_rpt_type" is in the page cache, a task type maps to
                            // eb_executetask and any other type to bgm_rptpreparation; only when
                            // it is empty is the parent form id used.
                            String processType = this.getPageCache().get("current_rpt_type");
                            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                            // opened from the report export page: check against that page's parent form
                            if("bgm_reportexport".equals(parentFormId)){
                                parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
                            }
                            if (StringUtils.isNotEmpty(processType)){
                                ImportAndExportUtil.addTempFileCheck(dy.getString("url"), ProcessTypeEnum.TASK.getNumber().equals(processType)? "eb_executetask" : "bgm_rptpreparation",
                                        ApplicationTypeEnum.BGM.getAppnum(),10000);
                            }else {
                                ImportAndExportUtil.addTempFileCheck(dy.getString("url"),parentFormId, ApplicationTypeEnum.BGM.getAppnum(),10000);
                            }
                        }

                        fileName.add(dy.getString("filename"));
                        ((IClientViewProxy)this.getView().getService(IClientViewProxy.class)).addAction("download", dy.getString("url"));
                        // Counts rows that actually produced a download; when it stays zero, the
                        // "no exportable file" tip is shown after saving.
                        ++hasUrlCount;
                        // Increased only in memory here, for example 2 becomes 3; the value is
                        // persisted by the update call after the loop.
                        int download = dy.getInt("downloadcount") + 1;
                        dy.set("downloadcount", download);
                    }
                }
                MultiLangEnumBridge opName = new MultiLangEnumBridge("下载", "ExportFileListPlugin_009", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("下载文件:%1$s", "ExportFileListPlugin_008", "epm-eb-formplugin");
                // One operation log entry for the whole click, with file names joined by commas;
                // it is written even when no row had a url, giving an empty name list.
                this.writeLog(null, "download", opName, opDesc, new String[]{String.join(",", fileName)});

                // Saves every loaded row, including those without a url whose count did not
                // change.
                SaveServiceHelper.update(dynamicObjects);
                if (hasUrlCount == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行未生成可导出的文件。", "ExportFileListPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ExportFileListPlugin_0", "epm-eb-formplugin", new Object[0]));
            }

            // Refresh and clear selection run whether or not rows were selected, so the list
            // reflects the new counts.
            billList.refreshData();
            billList.clearSelection();
        } else if ("bar_delete".equals(itemKey)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                // The selected ids are serialized to the page cache so that confirmCallBack can
                // read them after the dialog closes.
                this.getPageCache().put("selectData", SerializationUtils.toJsonString(selectedRows.getPrimaryKeyValues()));
                // The callback id "delete_comfirm" must match the string checked in
                // confirmCallBack, or the deletion never runs.
                this.getView().showConfirm(ResManager.loadKDString("确定要删除所选记录吗？", "ExportFileListPlugin_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ExportFileListPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("btn_cancelexport".equalsIgnoreCase(itemKey)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Cancel export: needs at least one selected row.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ExportFileListPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }

            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Primary keys are converted to a Long set, so duplicate keys collapse; its size is
            // compared with the cancellable count below.
            Set<Long> exportLogIds = Arrays.stream(primaryKeyValues)
                    .map(IDUtils::toLong)
                    .collect(Collectors.toSet());
            // The service returns only the selected records that may be cancelled; the tip shown
            // when none qualify names the "exporting" and "queued" statuses.
            List<DynamicObject> canCancelExportLogs = ExportLogService.getInstance().getCanCancelExportLogIds(exportLogIds);
            if (CollectionUtils.isEmpty(canCancelExportLogs)) {
                billList.refreshData();
                billList.clearSelection();
                this.getView().showTipNotification(ResManager.loadKDString("请选择状态为“正在导出”或“排队中”的导出记录。", "ExportFileListPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }

            try {
                Set<Long> canCancelExportLogIds = canCancelExportLogs.stream()
                        .map(d -> d.getLong("id"))
                        .collect(Collectors.toSet());
                // Log records are marked cancelled first, then the tasks named by each record's
                // taskid are cancelled.
                ExportLogService.getInstance().cancelExportLogs(canCancelExportLogIds);

                Set<Long> taskIds = canCancelExportLogs.stream()
                        .map(d -> d.getLong("taskid"))
                        .collect(Collectors.toSet());
                TaskService.getInstance().cancelTask(taskIds);

                String tips = ResManager.loadKDString("导出已取消。", "ExportFileListPlugin_8", "epm-eb-formplugin", new Object[0]);
                // If not every selected record could be cancelled, the tip changes to say that
                // only exporting or queued records were cancelled; for example, 3 selected with 2
                // cancellable gives the partial tip.
                if (canCancelExportLogIds.size() != exportLogIds.size()) {
                    tips = ResManager.loadKDString("已取消导出状态为“正在导出”或“排队中”的导出记录。", "ExportFileListPlugin_9", "epm-eb-formplugin", new Object[0]);
                }
                this.getView().showSuccessNotification(tips);
            } catch (Exception e) {
                log.error(e);

                String errorMessage = ResManager.loadResFormat("取消导出失败，请联系管理员查看日志：%1。", "ExportFileListPlugin_10", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()});
                // A business exception's own message is shown as is; any other failure shows a
                // generic message that includes the request trace id.
                if (e instanceof KDBizException) {
                    errorMessage = e.getMessage();
                }
                this.getView().showTipNotification(errorMessage);
            }

            // Reached after both success and failure, so the list always reloads with the new
            // statuses.
            billList.refreshData();
            billList.clearSelection();
        } else if ("btn_continueexport".equalsIgnoreCase(itemKey)) {
            handleContinueExport();
        }
    }

    private void handleContinueExport() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据行。", "ExportFileListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Continue export works on exactly one record; more than one selected row is refused.
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条导出记录进行续导。", "ExportFileListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }

        Long sourceExportLogId = IDUtils.toLong(primaryKeyValues[0]);
        DynamicObject exportLog = BusinessDataServiceHelper.loadSingle(String.valueOf(sourceExportLogId), "eb_exportfilelist");
        if (exportLog == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选导出记录不存在。", "ExportFileListPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        }

        String status = exportLog.getString("status");
        // Only records in EXPORT_TIMEOUT status can be continued.
        if (!ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex().equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择状态为“导出超时”的记录进行续导。", "ExportFileListPlugin_13", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The stored timeout is in milliseconds and is converted to whole seconds with truncation;
        // 600000 gives 600, while 999 gives 0 and falls back to 1800 s (30 minutes).
        long timeoutMs = exportLog.getLong("timeout");
        int exportTimeout = (int)(timeoutMs / 1000L);
        if (exportTimeout <= 0) {
            exportTimeout = 30 * 60;
        }

        // These page cache entries are the only way taskAsyncContinueExport learns which record to
        // continue and for how long.
        getPageCache().put(CACHE_EXPORT_LOG_ID, String.valueOf(sourceExportLogId));
        getPageCache().put(CACHE_EXPORT_TIMEOUT, String.valueOf(exportTimeout));

        Map<String, String> customParamMap = new HashMap<>(1);
        // The source id is also passed to the async form as a custom parameter.
        customParamMap.put("sourceExportLogId", String.valueOf(sourceExportLogId));
        // Poll flag defaults to true; it is passed to the async form here and read again after
        // submission to decide whether to poll.
        boolean enablePoll = BgParamUtils.loadBooleanParam("EXPORT_STATUS_POLL_ENABLED", true);
        showAsyncForm(this, ASYNC_CONTINUE_EXPORT, ResManager.loadKDString("正在继续导出，请勿关闭页面。", "ExportFileListPlugin_14", "epm-eb-formplugin", new Object[0]), customParamMap, enablePoll);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        // Deletes only when the dialog result is Yes.
        if ("delete_comfirm".equals(key) && e.getResult().equals(MessageBoxResult.Yes)) {
            String select = this.getPageCache().get("selectData");
            if (StringUtils.isNotBlank(select)) {
                List<Object> collect = (List) SerializationUtils.fromJsonString(select, Object.class);
                QFilter qFilter = new QFilter("id", "in", collect);
                // Records that are exporting, importing or being cancelled are left out of the
                // query, so they are never deleted; the result tips below report this.
                qFilter.and("status", "not in", Arrays.asList(ExportFileStatusEnum.EXPORT_ING.getIndex(), ExportFileStatusEnum.IMPORT_ING.getIndex(), ExportFileStatusEnum.EXPORT_CANCEL_ING.getIndex()));
                DynamicObjectCollection query = QueryServiceHelper.query("eb_exportfilelist", "url, id, message, creater", new QFilter[]{qFilter});
                List<Long> ids = new ArrayList(16);
                if (CollectionUtils.isNotEmpty(query)) {
                    Iterator rowIterator = query.iterator();

                    while(rowIterator.hasNext()) {
                        DynamicObject dynamicObject = (DynamicObject)rowIterator.next();
                        if (StringUtils.isNotBlank(dynamicObject.getString("url")))  {
                            // Drops the temp file cache entry keyed by the record's url before the
                            // record itself is deleted.
                            this.getCache().remove(dynamicObject.getString("url"));
                        }

                        ids.add(dynamicObject.getLong("id"));
                        String message = dynamicObject.getString("message");
                        // Clears the service's cached state for this record, using its message,
                        // the model, its id and its creator.
                        ExportLogService.getInstance().clearExportLogCache(message, getModelId(), dynamicObject.getLong("id"), dynamicObject.getLong("creater"));
                    }
                }

                if (ids.size() > 0) {
                    // The delete runs only for ids that passed the status filter.
                    DeleteServiceHelper.delete("eb_exportfilelist", new QFilter[]{new QFilter("id", "in", ids)});
                }

                BillList billList = (BillList)this.getControl("billlistap");
                billList.refreshData();
                billList.clearSelection();
                // Compares deleted ids with selected ids: all deleted gives success, some excluded
                // gives the partial tip, none gives the "not allowed" tip; for example, 3 selected
                // with 1 exporting gives 2 < 3, the partial tip.
                if (ids.size() > 0 && ids.size() == collect.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExportFileListPlugin_4", "epm-eb-formplugin", new Object[0]));
                } else if (ids.size() > 0 && ids.size() < collect.size()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功，已排除正在导入、导出或取消中的记录。", "ExportFileListPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许删除正在导入、导出或取消中的记录。", "ExportFileListPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

    }

    public TempFileCache getCache() {
        // Created lazily and then reused for the life of this plugin instance.
        if (this.cache == null) {
            this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }

        return this.cache;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The async form closes with this action id; its return data is handed to
        // ViewPluginTaskHelper to finish the task on this view.
        if ("DEFAULT_ASYNC_CLOSE_CALLBACK".equals(actionId)) {
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
        }
    }

    /**
     * Entry point for async form tasks; only ASYNC_CONTINUE_EXPORT does any work, and other action
     * ids are ignored.
     */
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        switch (actionIdString) {
            case ASYNC_CONTINUE_EXPORT:
                taskAsyncContinueExport();
                break;
            default:
                break;
        }
    }

    private void taskAsyncContinueExport() {
        try {
            String sourceExportLogIdStr = getPageCache().get(CACHE_EXPORT_LOG_ID);
            String timeoutStr = getPageCache().get(CACHE_EXPORT_TIMEOUT);
            Long sourceExportLogId = IDUtils.toLong(sourceExportLogIdStr);
            // A blank cached timeout falls back to 1800 s, matching the default in
            // handleContinueExport.
            int exportTimeout = StringUtils.isNotBlank(timeoutStr) ? Integer.parseInt(timeoutStr) : 30 * 60;
            // Without a cached source id nothing can be continued, so the method stops with a tip.
            if (IDUtils.isEmptyLong(sourceExportLogId)) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到续导来源记录。", "ExportFileListPlugin_15", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Seconds back to milliseconds; the cast to long comes before the multiply so large
            // second values do not overflow int, for example 1800 gives 1800000.
            long timeoutMillions = (long) exportTimeout * 1000L;
            // The service builds a request for the remaining work; a null request or one with no
            // export data requests means nothing is left to continue.
            ReportExportTaskRequest taskRequest = ExportLogService.getInstance().continueExport(sourceExportLogId, timeoutMillions, POIExportCallerEnum.REPORT);

            if (taskRequest == null || CollectionUtils.isEmpty(taskRequest.getExportDataRequests())) {
                this.getView().showTipNotification(ResManager.loadKDString("该导出记录暂无可续导的内容，可能已全部导出或记录已过期。", "ExportFileListPlugin_16", "epm-eb-formplugin", new Object[0]));
                return;
            }

            try {
                // The default value of the usedistask field on bgm_reportexport chooses between
                // the distributed service and the local thread pool; the supplier makes false the
                // fallback.
                boolean useDisTask = (boolean) CommonUtils.getMetaDataFieldDefaultValue("bgm_reportexport", "usedistask", () -> false);
                if (useDisTask) {
                    String appId = "eb";
                    // App id comes from the BCS_SERVICE_APPID parameter, with "eb" as its default,
                    // and the export service is invoked with the request.
                    String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
                    Object taskId = DispatchServiceHelper.invokeBizService("epm", _appId, "ReportExportService", "export", new Object[]{taskRequest});
                    if (taskId != null) {
                        // The returned task id is saved on the log record; cancel export reads
                        // this taskid to stop the task.
                        ExportLogService.getInstance().saveExportTask(taskRequest.getExportLogId(), IDUtils.toLong(taskId));
                    }
                } else {
                    // Local path: the request runs on the export consumer thread pool, and no task
                    // id is recorded.
                    ReportExportConsumer reportExportConsumer = new ReportExportConsumer(taskRequest);
                    EpmThreadPools.exportConsumerThreadPool.submit(reportExportConsumer);
                }
            } catch (Exception e) {
                log.error("continueExport submit error.", e);

                // When submission fails, the request is removed from the model's export job cache
                // so it is not left registered.
                ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(taskRequest.getModelId()), taskRequest);
                String errorInfo = ResManager.loadResFormat("续导任务提交失败，请联系管理员。", "ExportFileListPlugin_17", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()});
                if (e instanceof KDBizException) {
                    errorInfo = e.getMessage();
                }
                this.getView().showTipNotification(errorInfo);
                return;
            }

            // The request's own log id, which is the record polling watches; it can differ from
            // the source record's id.
            String exportLogId = taskRequest.getExportLogId() != null ? String.valueOf(taskRequest.getExportLogId()) : null;
            if (StringUtils.isBlank(exportLogId)) {
                this.getView().showTipNotification(ResManager.loadKDString("续导任务提交失败，请联系管理员。", "ExportFileListPlugin_17", "epm-eb-formplugin", new Object[0]));
                return;
            }
            boolean enablePoll = BgParamUtils.loadBooleanParam("EXPORT_STATUS_POLL_ENABLED", true);
            if (enablePoll) {
                // The page cache is overwritten to point at the continuation's record before
                // polling starts.
                getPageCache().put(CACHE_EXPORT_TIMEOUT, String.valueOf(exportTimeout));
                getPageCache().put(CACHE_EXPORT_LOG_ID, exportLogId);
                taskAsyncPollExportStatus(exportLogId, exportTimeout);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("续导任务已成功提交，请注意下载列表中的导出进度。", "ExportFileListPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
        } catch (Exception exception) {
            log.error(exception);
            if (exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            }
            throw new KDBizException(ThrowableHelper.toString(exception));
        }
    }

    private void taskAsyncPollExportStatus(String exportLogId, int exportTimeout) {
        if (StringUtils.isBlank(exportLogId)) {
            this.getView().showTipNotification(ResManager.loadKDString("续导任务已提交，请在下载列表中查看进度。", "ExportFileListPlugin_19", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Polling is capped at twice the export timeout; 1800 s gives 3600000 ms.
        long maxPollTimeMs = exportTimeout * 2L * 1000L;
        long startTime = System.currentTimeMillis();
        boolean done = false;

        try {
            while (!done) {
                // The limit is checked before the sleep, so the total wait can pass the cap by up
                // to one poll interval.
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= maxPollTimeMs) {
                    this.getView().showTipNotification(ResManager.loadKDString("续导任务处理时间较长，请在下载列表中查看导出进度，完成后可直接下载。", "ExportFileListPlugin_20", "epm-eb-formplugin", new Object[0]));
                    done = true;
                    break;
                }

                Thread.sleep(POLL_INTERVAL_MS);

                DynamicObject exportFile = BusinessDataServiceHelper.loadSingle(exportLogId, "eb_exportfilelist");
                // A record that cannot be loaded does not end polling; only the time limit stops
                // it.
                if (exportFile == null) {
                    continue;
                }

                String status = exportFile.getString("status");

                // Finished export: triggers the download, saves the higher count on this single
                // record, reports success and sets done, so the loop ends at its next check.
                if (ExportFileStatusEnum.EXPORT_END.getIndex().equals(status)) {
                    String url = exportFile.getString("url");
                    if (StringUtils.isNotBlank(url)) {
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
                        int downloadCount = exportFile.getInt("downloadcount") + 1;
                        exportFile.set("downloadcount", downloadCount);
                        SaveServiceHelper.update(exportFile);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("续导成功，文件已下载。", "ExportFileListPlugin_21", "epm-eb-formplugin", new Object[0]));
                    done = true;
                    getBillList().refreshData();
                    continue;
                }

                // Partial completion downloads whatever file exists, like a full finish, but shows
                // a warning tip instead of success.
                if (ExportFileStatusEnum.PART_END.getIndex().equals(status)) {
                    String url = exportFile.getString("url");
                    if (StringUtils.isNotBlank(url)) {
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
                        int downloadCount = exportFile.getInt("downloadcount") + 1;
                        exportFile.set("downloadcount", downloadCount);
                        SaveServiceHelper.update(exportFile);
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("续导部分完成，部分报表未能成功导出，已下载的内容可在下载列表中查看详情。", "ExportFileListPlugin_22", "epm-eb-formplugin", new Object[0]));
                    done = true;
                    getBillList().refreshData();
                    continue;
                }

                // A timeout ends polling. Without a url the tip points to the download list.
                if (ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex().equals(status)) {
                    String url = exportFile.getString("url");
                    if (StringUtils.isNotBlank(url)) {
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
                        int downloadCount = exportFile.getInt("downloadcount") + 1;
                        exportFile.set("downloadcount", downloadCount);
                        SaveServiceHelper.update(exportFile);
                        this.getView().showTipNotification(ResManager.loadKDString("续导超时，已导出的部分文件已下载。未完成的报表可在下载列表中查看，支持再次续导。",
                                "ExportFileListPlugin_23", "epm-eb-formplugin", new Object[0]), 100000);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("续导任务处理时间较长，请在下载列表中查看导出进度，完成后可直接下载。", "ExportFileListPlugin_20", "epm-eb-formplugin", new Object[0]));
                    }
                    done = true;
                    getBillList().refreshData();
                    continue;
                }

                // Failure shows an error and offers no download.
                if (ExportFileStatusEnum.EXPORT_FAIL.getIndex().equals(status)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("续导失败，请在下载列表中查看详情。", "ExportFileListPlugin_24", "epm-eb-formplugin", new Object[0]));
                    done = true;
                    getBillList().refreshData();
                    continue;
                }

                // Cancelled ends polling with a tip; any other status, such as queued or
                // exporting, keeps the loop running.
                if (ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex().equals(status)) {
                    this.getView().showTipNotification(ResManager.loadKDString("续导已取消。", "ExportFileListPlugin_25", "epm-eb-formplugin", new Object[0]));
                    done = true;
                    getBillList().refreshData();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; no tip is shown in this case.
            Thread.currentThread().interrupt();
            log.warn("ExportFileListPlugin poll export status interrupted.");
        } catch (Exception e) {
            // Other errors are logged and the user is pointed to the download list, since the task
            // was already submitted.
            log.error("ExportFileListPlugin poll export status error.", e);
            this.getView().showTipNotification(ResManager.loadKDString("续导任务已提交，请在下载列表中查看进度。", "ExportFileListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        Long userId = this.getUserId();
        Long modelId = this.getModelId();
        // Every incoming filter on "creater" is removed, so the only creator condition is the one
        // added below.
        Iterator iterator = setFilterEvent.getQFilters().iterator();

        while (iterator.hasNext()) {
            QFilter next = (QFilter) iterator.next();
            String property = next.getProperty();
            if ("creater".equals(property)) {
                iterator.remove();
            }
        }

        // If the model is not in the user's limited model list, the list shows only records the
        // user created.
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (!modelManage) {
            setFilterEvent.getQFilters().add(new QFilter("creater", "=", userId));
        }
        // Newest records first.
        setFilterEvent.setOrderBy("createdate desc");
    }

}
