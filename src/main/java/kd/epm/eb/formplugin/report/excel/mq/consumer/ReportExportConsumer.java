/*
 * Runs one report export task from an already-built request. The constructor caches any request
 * that has export data under a key derived from its model id. doExport then hands a POI export
 * command to a shared thread pool and waits for it with a deadline. On failure it writes either a
 * timeout status or a failure status to the export log. The cache entry is removed in a finally
 * block on every call that gets past the early returns, whether the export succeeds or fails.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

public class ReportExportConsumer implements java.lang.Runnable {

    private static final Log log = LogFactory.getLog(ReportExportConsumer.class);

    private ReportExportTaskRequest reportExportTaskRequest = null;


    public ReportExportTaskRequest getReportExportTaskRequest() {
        return reportExportTaskRequest;
    }

    /**
     * A null request leaves the field null, so doExport returns at once. A request with no export
     * data is stored but not cached.
     */
    public ReportExportConsumer(ReportExportTaskRequest reportExportTaskRequest) {
        if (reportExportTaskRequest == null) {
            return;
        }
        this.reportExportTaskRequest = reportExportTaskRequest;

        if (CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
            ReportExportJobCacheHelper.cache(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()), this.reportExportTaskRequest);
        }
    }

    @Override
    public void run() {
        doExport();
    }

    public void doExport() {
        if (reportExportTaskRequest == null) {
            return;
        }

        // These returns sit outside the try, so the finally removal never runs for a request that
        // the constructor did not cache.
        if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }

        // The trace id is read here on the calling thread because RequestContext belongs to that
        // thread. It is passed both to the command and to ExportRunnable.
        String traceId = RequestContext.get().getTraceId();
        boolean isTimeout = false;
        try {
            log.info("reportExport:traceId:" + traceId);
            log.info("reportExport:tenantId:" + RequestContext.get().getTenantId());
            log.info("reportExport:userName:" + RequestContext.get().getUserName());
            POIExportCommand poiExportCommand = new POIExportCommand(reportExportTaskRequest);
            poiExportCommand.setReqTraceId(traceId);
            Future<?> submit = null;
            try {
                submit = EpmThreadPools.exportConsumerExecuteThreadPool.submit(new ExportRunnable(traceId, poiExportCommand));
                // The wait is the request's export timeout plus 1000, in seconds. For example, a
                // timeout of 1800 allows 2800 seconds before TimeoutException.
                submit.get(reportExportTaskRequest.getExportTimeout() + 1000L, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // On timeout the task is cancelled with interruption, and the thrown
                // KDBizException reaches the outer catch with isTimeout already true.
                submit.cancel(true);
                isTimeout = true;
                throw new KDBizException(ResManager.loadKDString("导出超时，请重试。", "POIExportCommand_002", "epm-eb-formplugin"));
            }
        } catch (Exception e) {

            log.info("ReportExportConsumer reportExportTaskRequest:" + SerializationUtils.toJsonString(reportExportTaskRequest));
            log.error(e.getMessage(), e);

            String errMsg;
            // When get throws an ExecutionException wrapping a KDBizException raised by the
            // command, the business message from the cause is shown instead of the wrapper's.
            if (e.getCause() instanceof KDBizException) {
                errMsg = e.getCause().getMessage();
            } else if (e instanceof InterruptedException) {
                errMsg = "Timeout Interrupted";
                isTimeout = true;
            } else {
                errMsg = e.getMessage();
                if (e instanceof TimeoutException) {
                    isTimeout = true;
                }
            }

            // A timeout sets EXPORT_TIMEOUT with a message about downloading or continuing the
            // partial export. Any other error sets EXPORT_FAIL with the error text and the trace
            // id appended.
            if (isTimeout) {
                String msg = ResManager.loadKDString("导出超时，未能全部导出，可下载已导出部分，也可继续导出剩余部分。", "ExportLogService_003", "epm-eb-formplugin");
                log.info("--export consumer doExport update timeout");
                ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_TIMEOUT.getIndex(), msg);
            } else {
                String exceptionInfo = ResManager.loadResFormat("导出失败，请联系管理员处理：%1。", "POIExportCommand_02", "epm-eb-formplugin", errMsg + ", " + traceId);
                log.info("--export consumer doExport update failed");
                ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_FAIL.getIndex(), exceptionInfo);
            }
        } finally {
            // This removal pairs with the cache call in the constructor and uses the same key.
            ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
        }
    }

    /**
     * The task submitted to the pool, so that the command runs on a worker thread.
     */
    static class ExportRunnable implements Runnable {
        private final String traceId;
        private final POIExportCommand poiExportCommand;

        public ExportRunnable(String traceId, POIExportCommand poiExportCommand) {
            this.traceId = traceId;
            this.poiExportCommand = poiExportCommand;
        }

        @Override
        public void run() {
            // The trace id is set on the worker thread before execute, so the command's logs carry
            // the caller's trace id.
            TraceIdUtil.setCurrentTraceId(traceId);
            poiExportCommand.execute();
        }
    }
}
