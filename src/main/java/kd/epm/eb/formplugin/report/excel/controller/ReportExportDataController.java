/*
 * Takes a list of report export requests from a form and submits them as one asynchronous export
 * task. exportReportData checks the input and reads optional limits from the form's model: maximum
 * export size, timeout, sheet count and entity count. It strips special characters from the file
 * names, writes an operation log, and rejects the batch if the model's job cache already holds the
 * same set of requests. It then builds a task request through ExportLogService and either
 * dispatches it to a remote "ReportExportService" or runs a ReportExportConsumer on a local thread
 * pool. The outcome comes back as a map with "success" or "failed", plus "exportLogId" once a log
 * id exists.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.mq.consumer.ReportExportConsumer;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  报表数据导出逻辑管理器，将导出请求作为异步任务提交处理。
 */
public class ReportExportDataController {

    private final static Log log = LogFactory.getLog(ReportExportDataController.class);

    private static class InnerClass {
        private static final ReportExportDataController INSTANCE = new ReportExportDataController();
    }

    /**
     * @deprecated
     * @return
     */
    @SdkDeprecated
    public static ReportExportDataController getInstance() {
        return InnerClass.INSTANCE;
    }

    private ReportExportDataController() {
    }

    /**
     * Generated once, when this class is initialized, and then shared by every caller for as long
     * as the class stays loaded.
     */
    public final static Long currentQueueId = GlobalIdUtil.genGlobalLongId();

    /**
     * Only the first request's export type picks the log text, and the whole list is logged as one
     * operation. Export types other than the three handled here write no log at all.
     */
    private void writeHandleLog(List<ReportExportDataRequest> exportDataRequestList) {
        ReportExportDataRequest request = exportDataRequestList.get(0);
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        MultiLangEnumBridge opName = null;
        MultiLangEnumBridge opDescription = null;
        String[] opDescArgs = null;
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA) {
            opName = new MultiLangEnumBridge("导出数据", "ReportExportDataController_01", "epm-eb-formplugin");
            opDescription = new MultiLangEnumBridge("导出的个数：%1$s", "ReportExportDataController_04", "epm-eb-formplugin");
            opDescArgs = new String[]{String.valueOf(exportDataRequestList.size())};
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            opName = new MultiLangEnumBridge("导出模板", "ReportExportDataController_02", "epm-eb-formplugin");
            opDescription = new MultiLangEnumBridge("导出的个数：%1$s", "ReportExportDataController_04", "epm-eb-formplugin");
            opDescArgs = new String[]{String.valueOf(exportDataRequestList.size())};
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            opName = new MultiLangEnumBridge("按组织导出", "ReportExportDataController_03", "epm-eb-formplugin");
            opDescription = new MultiLangEnumBridge("导出组织：%1$s，组织范围：%2$s", "ReportExportDataController_05", "epm-eb-formplugin");
            // For export by organization, only the first request's entity id and range name appear
            // in the log, even when the list holds several requests.
            opDescArgs = new String[]{String.valueOf(exportDataRequestList.get(0).getEntityId()), exportDataRequestList.get(0).getExportByOrgRange().getName()};
        }

        if (opName != null) {
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ApplicationTypeEnum.BGM.getAppnum(), request.getFormId(), null, "export", opName, opDescription, opDescArgs);
            OperationLogUtil.log(logInfo);
        }
    }

    /**
     * 报表导出数据交互
     * @param exportDataRequestList 当前导出的请求信息
     * @return Map<String,String> key:success value: 导出结果的提示信息
     *                            key: failed value: 导出结果的失败信息
     */
    public Map<String,String> exportReportData(List<ReportExportDataRequest> exportDataRequestList, IFormView formView, CloseCallBack closeCallBack) {
        return exportReportData(exportDataRequestList, formView, closeCallBack, false);
    }

    /**
     * 报表导出数据交互
     * @param exportDataRequestList 当前导出的请求信息
     * @param isNewBatchExport 是否 新批量导出
     * @return Map<String,String> key:success value: 导出结果的提示信息
     *                            key: failed value: 导出结果的失败信息
     */
    public Map<String,String> exportReportData(List<ReportExportDataRequest> exportDataRequestList, IFormView formView, CloseCallBack closeCallBack, boolean isNewBatchExport) {
        Map<String, String> result = new HashMap<>(16);
        // An empty or null list, or a missing form view, returns only a "failed" entry, and
        // nothing is logged or submitted.
        if (CollectionUtils.isEmpty(exportDataRequestList) || formView==null) {
            result.put("failed", ResManager.loadKDString("暂无可导出任务。", "ReportExportDataController_003", "epm-eb-formplugin", new Object[0]));
            return result;
        }

        // Each limit is read only if the form's model declares that field, so the same code serves
        // forms that lack some of them. A missing field leaves the value null, and the matching
        // setter below is then skipped.
        IDataEntityProperty MAX_EXPORT_SIZE_Prop = formView.getModel().getProperty("maxexportsize");
        Object maxExportSizeObj = null;
        if(MAX_EXPORT_SIZE_Prop != null){
            maxExportSizeObj = formView.getModel().getValue("maxexportsize");
        }
        //获取参数设置中的导出等待时长
        IDataEntityProperty EXPORT_TIMOUT_Prop = formView.getModel().getProperty("exporttimout");
        Object exportTimoutObj = null;
        if(EXPORT_TIMOUT_Prop != null){
            exportTimoutObj = formView.getModel().getValue("exporttimout");
        }


        IDataEntityProperty MAX_EXPORT_SHEET_SIZE_Prop = formView.getModel().getProperty("maxexportsheet");
        Object maxExportSheetSizeObj = null;
        if(MAX_EXPORT_SHEET_SIZE_Prop != null){
            maxExportSheetSizeObj = formView.getModel().getValue("maxexportsheet");
        }

        IDataEntityProperty MAX_EXPORT_ENTITY_SIZE_Prop = formView.getModel().getProperty("maxexportentity");
        Object maxExportEntitySizeObj = null;
        if(MAX_EXPORT_ENTITY_SIZE_Prop != null){
            maxExportEntitySizeObj = formView.getModel().getValue("maxexportentity");
        }

        // The model id of the first request stands for the whole batch. It is used both for the
        // duplicate check and for the cache cleanup on failure.
        Long modelId = exportDataRequestList.get(0).getModelId();
        for(ReportExportDataRequest request: exportDataRequestList){
            // File names are cleaned in place, before logging, the duplicate check and task
            // creation, so every later step sees the cleaned names.
            request.setFileName(this.getSecurityHeader(request.getFileName()));
        }
        this.writeHandleLog(exportDataRequestList);
        boolean isRepeatInQueue = this.checkRequestIsRepeatInQueue(exportDataRequestList, exportDataRequestList.get(0).getModelId());
        if (isRepeatInQueue) {
            result.put("failed", ResManager.loadKDString("已存在相同的报表导出任务，请稍后再试。", "ReportExportDataController_005", "epm-eb-formplugin", new Object[0]));
            return result;
        }

        long timeoutMillions;

        // 如果存在参数维护的数据，按照参数维护的数据进行超时时间的设置
        if (exportTimoutObj != null) {
            // The form value is in seconds and is converted to milliseconds; for example, "30"
            // gives 30000. This parse runs before the try block, so text that is not an integer
            // throws NumberFormatException out of this method.
            timeoutMillions = Integer.parseInt(exportTimoutObj.toString()) * 1000L;
        } else {
            // Without a form value, the first request's own timeout is used for the whole batch.
            timeoutMillions = exportDataRequestList.get(0).getExportTimeout() * 1000L;
        }

        ReportExportTaskRequest reportExportTaskRequest = ExportLogService.getInstance().createReportExportTaskRequest(exportDataRequestList,timeoutMillions);
        reportExportTaskRequest.setNewBatchExport(isNewBatchExport);
        reportExportTaskRequest.setSourceFormId(formView.getFormShowParameter().getFormId());

        if (maxExportSizeObj != null) {
            reportExportTaskRequest.setMaxExportSize(Integer.parseInt(maxExportSizeObj.toString()));
        }
        if (exportTimoutObj != null) {
            int exportTimeout = Integer.parseInt(exportTimoutObj.toString());
            reportExportTaskRequest.setExportTimeout(exportTimeout);
            // The master timeout is always 120 more than the export timeout; for example, 300
            // gives 420.
            reportExportTaskRequest.setMasterExportTimeout(exportTimeout + 120);
        }
        if (maxExportSheetSizeObj != null) {
            reportExportTaskRequest.setMaxExportSheet(Integer.parseInt(maxExportSheetSizeObj.toString()));
        }
        if (maxExportEntitySizeObj != null) {
            reportExportTaskRequest.setMaxExportEntity(Integer.parseInt(maxExportEntitySizeObj.toString()));
        }

        try {
            // The choice between remote dispatch and the local pool comes from the default value
            // of the "usedistask" field, read from the batch-export form or the single-export
            // form. False is supplied as the fallback.
            boolean useDisTask = (boolean) CommonUtils.getMetaDataFieldDefaultValue(isNewBatchExport ? "bgm_reportbatchexport" : "bgm_reportexport", "usedistask", () -> false);
            if (useDisTask) {
                String appId = "eb";
                // The target app id is read from the BCS_SERVICE_APPID parameter, with "eb" passed
                // as the default.
                String _appId = ParamServiceHelper.queryParam("BCS_SERVICE_APPID", appId);
                Object taskId = DispatchServiceHelper.invokeBizService("epm", _appId, "ReportExportService", "export", new Object[]{reportExportTaskRequest});
                // The returned task id is linked to the export log only when the remote call
                // returns one.
                if (taskId != null) {
                    ExportLogService.getInstance().saveExportTask(reportExportTaskRequest.getExportLogId(), IDUtils.toLong(taskId));
                }
            } else {
                ReportExportConsumer reportExportConsumer = new ReportExportConsumer(reportExportTaskRequest);
                EpmThreadPools.exportConsumerThreadPool.submit(reportExportConsumer);
            }
            // The success message is the same in both branches. It only means the task was handed
            // off, not that the export has finished.
            result.put("success", ResManager.loadKDString("报表导出任务已成功提交，请注意下载列表中的导出进度。", "ReportExportDataController_001", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            log.error("reportExport submit error.", e);
            // Removing the task request from the model's job cache means a later identical request
            // is not rejected as a duplicate of this failed submission.
            ReportExportJobCacheHelper.remove(this.getReportExportJobInfoCacheKey(modelId), reportExportTaskRequest);
            String errorInfo = ResManager.loadResFormat("提交导出任务发生异常，请联系管理员。Trace ID：%1。", "ReportExportPublisher_002", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()});
            // A business exception's own message is shown as is. Any other exception gets a
            // generic message with the trace id, while the full error goes to the log.
            if (e instanceof KDBizException) {
                errorInfo = e.getMessage();
            }
            result.put("failed",errorInfo);
        }

        // The log id is returned whenever task creation set one, even when submission failed.
        if (IDUtils.isNotNull(reportExportTaskRequest.getExportLogId())) {
            result.put("exportLogId", reportExportTaskRequest.getExportLogId() + "");
        }
        return result;
    }

    /**
     * Removes every character listed in the class below from a file name: ` ~ ! @ # $ % ^ & * ( )
     * + = { } | : " ? > < 【 】 and carriage return and newline. For example, "a:b?.xlsx" becomes
     * "ab.xlsx", and null is returned unchanged.
     */
    public String getSecurityHeader(String sourceHeader){
        if(sourceHeader==null) return sourceHeader;
        String str = "[`~!@#$%^&*()\\+\\=\\{}|:\"?><【】\\r\\n]";
        Pattern pa = Pattern.compile(str);
        Matcher matcher = pa.matcher(sourceHeader);
        if (matcher.find()) {
            sourceHeader = matcher.replaceAll("");
        }
        return sourceHeader;
    }

    private String getReportExportJobInfoCacheKey(Long modelId) {
        return ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(modelId);
    }

    /**
     * A batch counts as a repeat when some cached entry for the model holds the same number of
     * hash codes and contains every request's hashCode. Order does not matter: requests hashing to
     * [11, 22] match a cached [22, 11], while a cached [11, 22, 33] is skipped because its size
     * differs.
     */
    private boolean checkRequestIsRepeatInQueue(List<ReportExportDataRequest> requests, Long modelId) {
        String cacheKey = this.getReportExportJobInfoCacheKey(modelId);
        List<Map<String, List<Integer>>> currentRequestHashCodeSetList = ReportExportJobCacheHelper.getJobInfoHashCodeList(cacheKey);
        if (CollectionUtils.isEmpty(currentRequestHashCodeSetList)) {
            return false;
        }
        if (CollectionUtils.isEmpty(requests)) {
            return false;
        }
        for (Map<String, List<Integer>> currentRequestHashCodeSetMap : currentRequestHashCodeSetList) {
            Set<Map.Entry<String, List<Integer>>> entrySet = currentRequestHashCodeSetMap.entrySet();
            for (Map.Entry<String, List<Integer>> entry : entrySet) {
                List<Integer> currentRequestHashCodeSet = entry.getValue();
                // Only the size and membership are compared, so two requests both hashing to 11
                // would also match a cached [11, 22].
                if (requests.size() != currentRequestHashCodeSet.size()) {
                    continue;
                }
                boolean isCommon = true;
                for (ReportExportDataRequest request : requests) {
                    if (!currentRequestHashCodeSet.contains(request.hashCode())) {
                        isCommon = false;
                        break;
                    }
                }
                if (isCommon) {
                    return true;
                }
            }
        }
        return false;
    }
}
