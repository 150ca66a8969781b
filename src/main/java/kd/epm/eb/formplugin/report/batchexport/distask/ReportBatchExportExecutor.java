/*
 * Runs the distributed sub-tasks of a batch report export and then assembles their outputs into
 * one downloadable file. Each sub-task reads its JSON parameters and checks the master and
 * per-file timeouts kept in the ExportExceptionHelper singleton. It then exports one data request
 * to temporary Excel files and returns their URLs. When all sub-tasks are done, completeTask
 * groups them by file name, merges sheets or zips files through processFileGroup, mergeSheet and
 * collectFileUrls, and decides whether the run counts as timed out. It then either stores the
 * unfinished requests for retry or writes the final result into the export log.
 */
package kd.epm.eb.formplugin.report.batchexport.distask;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.dao.SubTaskDao;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.report.batchexport.helper.ReportBatchExportHelper;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.distask.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Overrides execute, afterExecute, completeTask and getTimeout of AbstractTaskExecutor. The only
 * state it holds is the task type passed to the parent, which getTimeout reads.
 */
public class ReportBatchExportExecutor extends AbstractTaskExecutor {

    private static final Log log = LogFactory.getLog(ReportBatchExportExecutor.class);

    public ReportBatchExportExecutor(TaskType taskType) {
        super(taskType);
    }

    @Override
    public TaskResult execute(SubTask subTask) throws InterruptedException {
        // The sub-task parameter is a JSON map whose "taskRequest" entry describes the whole batch
        // and whose "dataRequest" entry is the single report this sub-task exports. Both are
        // parsed through ReportExportHelper.
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);
        Object taskParam = paramMap.get("taskRequest");
        Object dataParam = paramMap.get("dataRequest");
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(taskParam);
        ReportExportDataRequest dataRequest = ReportExportHelper.parseDataParam(dataParam);

        //修改导出日志为进行中状态
        ExportLogService.getInstance().updateExportLogToIng(taskRequest.getExportLogId());

        // 检查总超时和单文件导出超时
        try {
            // Either check signals a timeout by throwing KDEpmExportTimeoutException. The master
            // check runs first, so a whole-batch timeout is reported even when this file's own
            // limit has not passed.
            ExportExceptionHelper.getInstance().judgeMasterTimeout(subTask.getMasterTaskId());
            // 检查当前文件是否超时
            ExportExceptionHelper.getInstance().judgeTimeout(taskRequest.getExportLogId());
        } catch (KDEpmExportTimeoutException e) {
            // On timeout the sub-task is marked failed in the DAO and returns a result marked
            // EXPORT_TIMEOUT, and no workbook is built at all.
            TaskResult timeoutResult = TaskResult.failure(subTask.getId(), "EXPORT_TIMEOUT", e.getMessage());
            SubTaskDao.getInstance().updateAsFail(subTask.getMasterTaskId(), subTask.getTraceId(), timeoutResult);
            return timeoutResult;
        }

        return this.doExport(subTask, taskRequest, dataRequest);
    }

    /**
     * 实际执行导出
     *
     * @param subTask       子任务
     * @param taskRequest   总任务请求参数
     * @param dataRequest   单个任务请求参数
     */
    private TaskResult doExport(SubTask subTask, ReportExportTaskRequest taskRequest,
                                ReportExportDataRequest dataRequest) {
        // The model cache is looked up, or created, by the request's model id and is handed to the
        // export command for member lookups.
        Long modelId = dataRequest.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // A new command is created for each sub-task because its error list, read after
        // doExportRequest, belongs to this one export.
        POIExportCommand poiExportCommand = new POIExportCommand(taskRequest);

        try {
            String fileName = dataRequest.getFileName();
            POISpreadContainer spreadContainer = new POISpreadContainer(taskRequest.getExportLogId(), fileName, false);
            ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(spreadContainer);
            // The sub-task sequence number is passed to the template helper so the export can tell
            // which part of the batch it is producing.
            exportTemplateHelper.setTaskSeq(subTask.getSeq());

            Stopwatch stopwatch = Stopwatch.createStarted();
            // Builds the main workbook and an optional second workbook. A null return means there
            // is nothing to export and becomes a failure with the localized "no data" message and
            // no result mark.
            POIExportCommand.DoExportRequestReturn reqReturn = poiExportCommand.doExportRequest(dataRequest,
                    taskRequest, modelCache, exportTemplateHelper, spreadContainer, POIExportCallerEnum.REPORT);
            log.info("doExportRequest time: {}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

            if (reqReturn == null) {
                return TaskResult.failure(subTask.getId(), null,
                        ResManager.loadKDString("暂无可导出的数据。",
                                "ExportCommand_2", "epm-eb-formplugin", new Object[0]));
            }
            // Errors collected by the command fail the sub-task even when a workbook was returned.
            // They are joined with ";", so ["a","b"] becomes "a;b".
            List<String> errorMsg = poiExportCommand.getErrorMsg();
            if (CollectionUtils.isNotEmpty(errorMsg)) {
                return TaskResult.failure(subTask.getId(), null, String.join(";", errorMsg));
            }
            // Try-with-resources closes both workbooks after they are written. A null
            // otherWorkbook is allowed because Java skips closing null resources.
            try(Workbook workbook = reqReturn.getWorkbook();
                Workbook otherWorkbook = reqReturn.getOtherWorkbook()){
                String workbookType = reqReturn.getRequestType();

                String url;
                String otherUrl = "";
                stopwatch.reset().start();
                // Writes the main workbook to the temporary file store and returns its URL. Every
                // temp-file write in this class passes the same 43200 argument.
                url = ImportAndExportUtil.writeFile(workbook, fileName, 43200);
                // otherUrl stays the empty string when there is no second workbook. mergeSheet
                // tests it with isNotBlank, so an empty value is simply skipped.
                if(otherWorkbook != null){
                    otherUrl = ImportAndExportUtil.writeFile(otherWorkbook, fileName, 43200);
                }
                log.info("doExportRequest writeTmpFile time: {}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
                // The keys "url", "otherUrl" and "workbookType" are read back by completeTask,
                // collectFileUrls and mergeSheet. Guava's ImmutableMap.of throws on a null value,
                // and the outer catch turns that into a failure.
                Map<String, String> map = ImmutableMap.of("url", url, "otherUrl", otherUrl, "workbookType", workbookType);
                return TaskResult.success(subTask.getId(), map);
            }
        } catch (Exception e) {
            // When the exception has no message, the stack trace text is used instead, so the
            // failure always carries some error text. Only KDEpmExportTimeoutException receives
            // the EXPORT_TIMEOUT mark.
            log.error(e.getMessage(), e);
            String errMsg = e.getMessage();
            if(errMsg == null) {
                errMsg = CommonServiceHelper.getStackTraceStr(e);
            }
            // 特殊处理超时异常,在resultMark中标记超时类型
            String resultMark = null;
            if (e instanceof KDEpmExportTimeoutException) {
                resultMark = "EXPORT_TIMEOUT";
            }
            return TaskResult.failure(subTask.getId(), resultMark, errMsg);
        }
    }

    @Override
    public void afterExecute(MasterTask masterTask, SubTask subTask, TaskResult taskResult) {
        // Progress is finished sub-tasks (succeeded plus failed) over the total, formatted by
        // getRatio. For example, 3 succeeded and 1 failed out of 8 gives the ratio for 4/8.
        String progress = ReportExportHelper.getRatio(masterTask.getSucceedTask() + masterTask.getFailedTask(),
                masterTask.getTotalTask());

        // The stored parameter is parsed into a request object, which then replaces the master
        // task's raw parameter so the export log id can be read.
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(masterTask.getTaskParam());
        masterTask.setTaskParam(taskRequest);
        String exportFileId = String.valueOf(taskRequest.getExportLogId());

        //修改导出日志进度
        ExportLogService.getInstance().updateExportFileProgress(exportFileId, progress);
    }

    /**
     * Runs once with all sub-tasks. It builds one URL from their results, decides whether the run
     * timed out, and writes either a timeout record or a normal completion into the export log.
     */
    @Override
    public TaskResult completeTask(MasterTask masterTask, List<SubTask> subTasks) {
        // With no sub-tasks it returns success with id 0 and no result, and the export log is left
        // untouched.
        if (CollectionUtils.isEmpty(subTasks)) {
            // 没有子任务
            return TaskResult.success(0L, null);
        }
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(masterTask.getTaskParam());
        // 设置上下文
        ExportExceptionHelper.getInstance().setMasterTimeout(masterTask.getId(), taskRequest.getMasterExportTimeout());
        // The per-file timeout is registered under the export log id as a string, the same key
        // that execute's judgeTimeout uses.
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(taskRequest.getExportLogId()), taskRequest.getExportTimeout());

        // The first data request supplies the zip name, process type and model id for the whole
        // batch. This requires getExportDataRequests to be non-empty, otherwise get(0) throws.
        ReportExportDataRequest firstRequest = taskRequest.getExportDataRequests().get(0);
        // A blank zip name falls back to the file name. For example, zipName "" with fileName
        // "Budget" gives a package named "Budget".
        final String zipName = StringUtils.isNotBlank(firstRequest.getZipName()) ? firstRequest.getZipName() :
                firstRequest.getFileName();

        // 1、提取错误信息
        final Set<String> errorMsgs = new HashSet<>(subTasks.size());
        String url = null;

        // 2. 按fileName分组subTasks
        LinkedHashMap<String, List<SubTask>> subTasksByFileName = groupSubTasksByFileName(subTasks);

        // A single sub-task for a single file uses its URL directly, with no merging or zipping; a
        // failure only contributes its error message.
        if (subTasksByFileName.size() == 1 && subTasks.size() == 1) {
            TaskResult taskResult = subTasks.get(0).getTaskResult();
            if (taskResult != null) {
                if (taskResult.isSuccess()) {
                    Map<String, String> result = (Map<String, String>) taskResult.getResult();
                    url = result.get("url");
                } else {
                    errorMsgs.add(taskResult.getErrorMessage());
                }
            }
        } else if (subTasksByFileName.size() == 1) {
            // One file name with several sub-tasks is merged or zipped once, under the batch zip
            // name.
            String fileName = subTasksByFileName.keySet().iterator().next();
            url = this.processFileGroup(subTasksByFileName.values().iterator().next(), taskRequest,
                    firstRequest, fileName, zipName, errorMsgs);
        } else {
            // With several file names, each group is processed with a null zip name, so it is
            // packaged under its own file name. All group URLs are then zipped together under
            // zipName. For example, groups "A" and "B" give A and B packages inside one outer zip;
            // blank group URLs are left out.
            List<String> allFileUrls = new ArrayList<>(subTasks.size());
            for (Map.Entry<String, List<SubTask>> entry : subTasksByFileName.entrySet()) {
                String fileName = entry.getKey();
                List<SubTask> fileSubTasks = entry.getValue();

                String groupUrl = this.processFileGroup(fileSubTasks, taskRequest,
                        firstRequest, fileName, null, errorMsgs);
                if (StringUtils.isNotBlank(groupUrl)) {
                    allFileUrls.add(groupUrl);
                }
            }
            // 上传所有文件到zip
            url = ReportExportHelper.batchExportUpload(allFileUrls, zipName);
        }

        // 判断是否需要保存未完成的导出任务用于重试
        // 总任务超时时需要保存；新批量导出方式(newBatchExport=true)下,失败的子任务全部为超时时也需要保存
        boolean hasMasterTimeout = ExportExceptionHelper.getInstance().isMasterTimeout(masterTask.getId());
        // 新方式下优先使用 MasterTask 级别超时状态;若未超时则回退到子任务超时分析
        boolean allFailedDueToTimeout = false;
        // Sub-task analysis runs only in new batch export mode, and only when the master task has
        // not already timed out.
        if (taskRequest.isNewBatchExport() && !hasMasterTimeout) {
            int timeoutCount = 0;
            int failedCount = 0;
            for (SubTask st : subTasks) {
                TaskResult tr = st.getTaskResult();
                if (tr != null && !tr.isSuccess()) {
                    failedCount++;
                    // A failed sub-task counts as a timeout only when its result value equals the
                    // EXPORT_TIMEOUT marker.
                    if ("EXPORT_TIMEOUT".equals(tr.getResult())) {
                        timeoutCount++;
                    }
                }
            }

            // 仅当所有失败子任务都是超时时，整体视为超时
            allFailedDueToTimeout = failedCount > 0 && timeoutCount == failedCount;
        }

        // Either condition sends the run down the retry path instead of the normal completion
        // path.
        boolean isExportTimeout = hasMasterTimeout || allFailedDueToTimeout;

        // 收集尚未完成的导出请求，用于后续重试
        // 遍历原始的所有文件列表(subTasks),找出所有未成功的子任务,筛选出所有未成功的 dataRequest 并注入到task中供后续重试
        if (isExportTimeout) {
            // The request list is replaced by the unfinished requests only, so the saved request
            // describes just the work left to retry.
            List<ReportExportDataRequest> unfinishedRequests = this.collectUnfinishedRequests(subTasks, taskRequest);
            taskRequest.setExportDataRequests(unfinishedRequests);
            log.info("completeTask: masterTaskId={}, isExportTimeout={}, hasMasterTimeout={}, allFailedDueToTimeout={}, total={}, succeed={}, failed={}, unfinished={}",
                    masterTask.getId(), isExportTimeout, hasMasterTimeout, allFailedDueToTimeout,
                    masterTask.getTotalTask(), masterTask.getSucceedTask(), masterTask.getFailedTask(),
                    unfinishedRequests.size());

            // The completed count is the original total minus what remains. For example, 10
            // original and 3 unfinished gives 7. It is not set when the original count is zero or
            // less.
            if (taskRequest.getTotalOriginalCount() > 0) {
                taskRequest.setAlreadyCompletedCount(taskRequest.getTotalOriginalCount() - unfinishedRequests.size());
            }

        }

        // 3. 所有任务处理完成后，更新导出信息
        String errorMsg = String.join(";", errorMsgs);
        // On timeout the partial URL and the trimmed request are saved. The joined error messages
        // are not passed on this path.
        if (isExportTimeout) {
            // 保存未完成的导出任务并更新超时状态
            ExportLogService.getInstance().updateExportTimeoutStatus(
                    String.valueOf(taskRequest.getExportLogId()), url, taskRequest);

            // 清理总任务超时上下文
            if (hasMasterTimeout) {
                // The master timeout entry is removed only when the master task itself timed out.
                ExportExceptionHelper.getInstance().removeMasterTimeout(masterTask.getId());
            }
        } else {
            // On the normal path the export log receives the URL, the process type number of the
            // first request and the joined errors.
            ReportExportHelper.updateExportInfo(url, String.valueOf(taskRequest.getExportLogId()),
                    firstRequest.getProcessType().getNumber(), errorMsg);
        }

        // The master result succeeds whenever any URL was produced, even if some sub-tasks failed;
        // their messages travel in errMsg.
        if (StringUtils.isNotEmpty(url)) {
            ImmutableMap<String, String> result = ImmutableMap.of("url", url, "errMsg", errorMsg);
            return TaskResult.success(masterTask.getId(), result);
        } else {
            return TaskResult.failure(masterTask.getId(), null, errorMsg);
        }
    }

    /**
     * 收集所有未成功完成的导出请求
     * 遍历所有子任务，找出失败或未执行的任务，提取其导出参数
     */
    private List<ReportExportDataRequest> collectUnfinishedRequests(List<SubTask> subTasks, ReportExportTaskRequest taskRequest) {
        // A sub-task with no result counts as unfinished, just like a failed one. A parameter that
        // cannot be parsed is only logged, so that request is dropped from the retry list.
        List<ReportExportDataRequest> unfinished = new ArrayList<>();
        for (SubTask subTask : subTasks) {
            TaskResult taskResult = subTask.getTaskResult();
            //只有当 taskResult 为 null 或 !taskResult.isSuccess() 时才会执行到下面的代码（收集未完成任务）。
            if (taskResult != null && taskResult.isSuccess()) {
                // 跳过已成功的子任务
                continue;
            }
            try {
                Map<String, Object> paramMap = SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);
                Object dataParam = paramMap.get("dataRequest");
                ReportExportDataRequest dataRequest = ReportExportHelper.parseDataParam(dataParam);
                if (dataRequest != null) {
                    unfinished.add(dataRequest);
                }
            } catch (Exception e) {
                log.error("collectUnfinishedRequests: failed to parse subTask param", e);
            }
        }
        return unfinished;
    }

    @Override
    public int getTimeout(SubTask subTask) {
        // The timeout is computed by ReportExportHelper from the sub-task and this executor's task
        // type.
        return ReportExportHelper.getTimeout(subTask, this.taskType);
    }

    /**
     * 处理同一文件(fileName)下的子任务组，执行合并或打包
     *
     * @param fileSubTasks 同一fileName下的子任务列表
     * @param taskRequest 任务请求参数
     * @param request 数据请求参数
     * @param fileName 文件名
     * @param zipName zip包名（可为null）
     * @param errorMsgs 错误信息集合
     * @return 生成的文件URL
     */
    private String processFileGroup(List<SubTask> fileSubTasks, ReportExportTaskRequest taskRequest,
                                  ReportExportDataRequest request, String fileName,
                                  String zipName, Set<String> errorMsgs) {
        String url = null;

        // Reads the default value of the mergesheet field on bgm_reportexport, with a supplier
        // returning true, and casts it to Boolean.
        boolean mergeSheet = ((Boolean) CommonUtils.getMetaDataFieldDefaultValue("bgm_reportexport", "mergesheet",
                () -> true));

        // Template exports are always merged into one workbook, whatever the mergesheet setting
        // is.
        if (mergeSheet || ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()) {
            // 合并模式: 合并sheet到一个文件
            url = this.mergeSheet(fileSubTasks, taskRequest, request, fileName, errorMsgs);
            // A merged file that is not already a zip is wrapped in a zip named by zipName, or by
            // fileName when zipName is null. A blank URL, meaning nothing was merged, is returned
            // unchanged.
            if (StringUtils.isNotBlank(url) && !url.endsWith(".zip")) {
                // 如果返回的不是zip，则需要压缩
                url = ReportExportHelper.batchExportUpload(Collections.singletonList(url),
                        zipName != null ? zipName : fileName);
            }
        } else {
            // 非合并模式: 将多个文件打包为zip
            List<String> fileUrls = this.collectFileUrls(fileSubTasks, errorMsgs);
            // Without merging, each successful sub-task file is zipped as is, and failures only
            // add their error messages.
            url = ReportExportHelper.batchExportUpload(fileUrls,
                    zipName != null ? zipName : fileName);
        }

        return url;
    }

    /**
     * 按fileName分组subTasks
     */
    private LinkedHashMap<String, List<SubTask>> groupSubTasksByFileName(List<SubTask> subTasks) {
        // LinkedHashMap keeps file names in first-seen order, so group processing and zip order
        // follow the sub-task order.
        LinkedHashMap<String, List<SubTask>> result = new LinkedHashMap<>();
        for (SubTask subTask : subTasks) {
            try {
                Map<String, Object> paramMap = SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);
                Object dataParam = paramMap.get("dataRequest");
                ReportExportDataRequest dataRequest = ReportExportHelper.parseDataParam(dataParam);
                String fileName = dataRequest.getFileName();
                result.computeIfAbsent(fileName, k -> new ArrayList<>()).add(subTask);
            } catch (Exception e) {
                // Any parse problem, including a null data request that fails at getFileName, puts
                // the sub-task in the "unknown" group instead of dropping it.
                log.error("Failed to parse subtask for grouping by fileName", e);
                // 如果解析失败，将其放到默认分组
                result.computeIfAbsent("unknown", k -> new ArrayList<>()).add(subTask);
            }
        }
        return result;
    }

    private List<String> collectFileUrls(List<SubTask> subTasks, Set<String> errorMsgs) {
        // Sub-tasks with no result add neither a URL nor an error; blank URLs from successful ones
        // are skipped too.
        List<String> fileUrls = new ArrayList<>(subTasks.size());
        for (SubTask subTask : subTasks) {
            TaskResult taskResult = subTask.getTaskResult();
            if (taskResult != null) {
                if (taskResult.isSuccess()) {
                    Map<String, String> result = (Map<String, String>) taskResult.getResult();
                    String tempUrl = result.get("url");
                    if (StringUtils.isNotBlank(tempUrl)) {
                        fileUrls.add(tempUrl);
                    }
                } else {
                    // 提取错误信息
                    errorMsgs.add(taskResult.getErrorMessage());
                }
            }
        }
        return fileUrls;
    }

    private String mergeSheet(List<SubTask> subTasks, ReportExportTaskRequest taskRequest,
                                            ReportExportDataRequest request, String fileName,
                                            Set<String> errorMsgs) {
        // This container serves only to compute template row offsets through the template helper
        // during merging.
        POISpreadContainer spreadContainer = new POISpreadContainer(taskRequest.getExportLogId(), fileName, false);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(spreadContainer);


        String url = null;
        // The first loaded XSSF workbook becomes the merge base and each later one is merged into
        // it. The finally block closes the base on every path.
        Workbook baseWorkBook = null;
        try {
            List<String> otherUrlList = new ArrayList<>(subTasks.size());
            Stopwatch stopwatch = Stopwatch.createStarted();
            for (SubTask subTask : subTasks) {
                TaskResult taskResult = subTask.getTaskResult();
                if (taskResult != null) {
                    if (taskResult.isSuccess()) {
                        Map<String, String> result = (Map<String, String>) taskResult.getResult();
                        String wbUrl = result.get("url");
                        String otherUrl = result.get("otherUrl");
                        String workbookType = result.get("workbookType");
                        // The second workbook's URL is collected before the main workbook is
                        // loaded, so it is kept even if loading later fails.
                        if (StringUtils.isNotBlank(otherUrl)) {
                            otherUrlList.add(otherUrl);
                        }
                        InputStream in = null;
                        try {
                            in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(wbUrl);
                            // Workbooks that are not XSSF are skipped. The continue still runs the
                            // finally block, so the stream is closed.
                            Workbook workbook = WorkbookFactory.create(in);
                            if (!(workbook instanceof XSSFWorkbook)) {
                                continue;
                            }
                            if (baseWorkBook == null) {
                                // Wraps the first workbook for streaming with a row window of 500,
                                // compressed temp files and a shared strings table, which keeps
                                // memory bounded while many sheets are appended.
                                baseWorkBook = new SXSSFWorkbook((XSSFWorkbook) workbook, 500, true, true);
                            } else {
                                // Offsets place merged sheets: 2 rows for data exports with page
                                // dimensions or by-organization exports, the template's row offset
                                // and 1 column for template exports, and 0 and 0 otherwise.
                                int colOffset = 0; // 列偏移
                                int rowOffset = 0; // 行偏移
                                if ((ReportExportTypeEnum.EXPORT_DATA == request.getExportTypeEnum() && request.getIncludePageDim())
                                        || ReportExportTypeEnum.EXPORT_BY_ORG == request.getExportTypeEnum()) {
                                    rowOffset = 2;
                                } else if (ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()) {
                                    // The template model is fetched again for every merged
                                    // workbook, using the template id as a string.
                                    Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(request.getTemplateId()), true);
                                    ITemplateModel templateModel = pair.getLeft();
                                    rowOffset = exportTemplateHelper.getTemplateRowOffset(templateModel);
                                    colOffset = 1;
                                }
                                // Each merge gets a fresh column-count map, so no column counts
                                // carry over between workbooks.
                                POISheetMergeHelper.mergeWorkBook(true, baseWorkBook, workbook, workbookType, taskRequest.getExportLogId(),
                                        colOffset, rowOffset, new HashMap<>(1));
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            errorMsgs.add(e.getMessage());
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }
                    } else {
                        // 提取错误信息
                        errorMsgs.add(taskResult.getErrorMessage());
                    }
                }
            }
            log.info("mergeWorkBook sheet:{} cost:{}ms", subTasks.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
            //合并其他workbook
            stopwatch.reset().start();
            if (baseWorkBook != null) {
                // Second workbooks are merged only for template exports. They are first combined
                // into a new XSSFWorkbook with one shared column-count map, and that result is
                // then merged into the base.
                if (ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()) {
                    if (CollectionUtils.isNotEmpty(otherUrlList)) {
                        Workbook otherWorkBook = new XSSFWorkbook();
                        Map<String, AtomicInteger> sheetColCountMap = new HashMap<>(128);
                        for (String otherUrl : otherUrlList) {
                            Workbook wb = null;
                            InputStream otherIn = null;
                            try {
                                otherIn = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(otherUrl);
                                wb = WorkbookFactory.create(otherIn);
                                POISheetMergeHelper.mergeWorkBook(false, otherWorkBook, wb, "fix", null, 0, 0, sheetColCountMap);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                errorMsgs.add(e.getMessage());
                            } finally {
                                if (otherIn != null) {
                                    try {
                                        otherIn.close();
                                    } catch (IOException e) {
                                        log.error(e.getMessage(), e);
                                    }
                                }
                                if (wb != null) {
                                    try {
                                        wb.close();
                                    } catch (IOException e) {
                                        log.error(e.getMessage(), e);
                                    }
                                }
                            }
                        }
                        // The map is cleared so the final merge into the base starts with no
                        // column counts from combining the second workbooks.
                        sheetColCountMap.clear();
                        POISheetMergeHelper.mergeWorkBook(true, baseWorkBook, otherWorkBook, "fix", null, 0, 0, sheetColCountMap);
                    }
                    log.info("mergeOtherWorkBook size:{} cost:{}ms", otherUrlList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                }
                // 添加索引sheet
                try {
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(request.getModelId());
                    // The index sheet lists only the requests whose file name matches this group.
                    // If building it fails, this is only logged and the file is still written.
                    List<ReportExportDataRequest> fileRequests = taskRequest.getExportDataRequests().stream()
                            .filter(r -> fileName.equals(r.getFileName()))
                            .collect(Collectors.toList());
                    ReportBatchExportHelper.getInstance().addIndexSheet(baseWorkBook, fileRequests, modelCacheHelper);
                } catch (Exception e) {
                    log.warn("mergeSheet: addIndexSheet failed, skip", e);
                }
                try {
                    // A write failure records its message and leaves url null.
                    url = ImportAndExportUtil.writeFile(baseWorkBook, fileName, 43200);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    errorMsgs.add(e.getMessage());
                }
            }
        } finally {
            if (baseWorkBook != null) {
                try {
                    baseWorkBook.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        // Returns null when no workbook could be merged or when the write failed, which makes
        // processFileGroup skip zipping.
        return url;
    }
}
