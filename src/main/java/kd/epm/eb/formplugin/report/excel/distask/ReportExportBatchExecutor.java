/*
 * Runs one sub-task of a batch report export and then assembles all sub-task results into one
 * downloadable file. execute decodes the JSON parameter built by ReportExportBatchSplitter, marks
 * the export log as in progress, registers the sub-task timeout and checks the master timeout.
 * doExport then renders the workbooks through POIExportCommand, writes them to temp files and
 * returns a map with the keys "url", "otherUrl" and "workbookType". afterExecute records progress
 * after each sub-task finishes. Once all sub-tasks are done, completeTask reads those same map
 * keys and either reuses a single URL, merges the workbooks through mergeSheet, or zips the files,
 * then writes the outcome to the export log.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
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
 * 批量导出任务执行者
 */
public class ReportExportBatchExecutor extends AbstractTaskExecutor {
    private static final Log log = LogFactory.getLog(ReportExportBatchExecutor.class);

    /**
     * The task type goes to the base class, and getTimeout later reads it back through the
     * inherited taskType field.
     */
    public ReportExportBatchExecutor(TaskType taskType) {
        super(taskType);
    }

    /**
     * The parameter must be a JSON map with the keys "taskRequest" and "dataRequest", as the
     * splitter writes it. The log status, the per-log timeout and the master-timeout check all run
     * before any export work, so a master that has already timed out is checked before rendering
     * starts.
     */
    @Override
    public TaskResult execute(SubTask subTask) throws InterruptedException {
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);
        Object taskParam = paramMap.get("taskRequest");
        Object dataParam = paramMap.get("dataRequest");
        ReportExportTaskRequest taskRequest  = ReportExportHelper.parseTaskParam(taskParam);
        ReportExportDataRequest dataRequest = ReportExportHelper.parseDataParam(dataParam);

        //更新导出日志状态：进行中
        ExportLogService.getInstance().updateExportLogToIng(taskRequest.getExportLogId());

        //设置报表导出子任务执行超时时间
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(taskRequest.getExportLogId()), getTimeout(subTask));
        //检测主任务是否超时
        ExportExceptionHelper.getInstance().judgeMasterTimeout(subTask.getMasterTaskId());
        return doExport(subTask, taskRequest, dataRequest);
    }

    /**
     * Every failure path returns TaskResult.failure instead of throwing, so the framework always
     * gets a result for the sub-task. The model cache is fetched by the data request's model id
     * and shared with the export command.
     */
    private TaskResult doExport(SubTask subTask, ReportExportTaskRequest taskRequest, ReportExportDataRequest  dataRequest) {
        Long modelId = dataRequest.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        POIExportCommand poiExportCommand = new POIExportCommand(taskRequest);
        try {
            String fileName = dataRequest.getFileName();
            POISpreadContainer spreadContainer = new POISpreadContainer(taskRequest.getExportLogId(), fileName, false);

            ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(spreadContainer);
            exportTemplateHelper.setTaskSeq(subTask.getSeq());

            // The same stopwatch is reset later, so the two log lines time rendering and file
            // writing separately.
            Stopwatch stopwatch = Stopwatch.createStarted();
            POIExportCommand.DoExportRequestReturn reqReturn = poiExportCommand.doExportRequest(
                    dataRequest,taskRequest,modelCache,exportTemplateHelper,spreadContainer, POIExportCallerEnum.REPORT);
            log.info("doExportRequest time: {}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
            // A null render result gives a failure with a fixed message, and nothing is written to
            // temp storage.
            if (reqReturn == null) {
                return TaskResult.failure(subTask.getId(), null, "Export result empty.");
            }

            // Errors the command collected turn the sub-task into a failure even when a workbook
            // was produced. The messages are joined with ";", so two errors "a" and "b" become
            // "a;b".
            List<String> errorMsg = poiExportCommand.getErrorMsg();
            if (CollectionUtils.isNotEmpty(errorMsg)) {
                return TaskResult.failure(subTask.getId(), null, String.join(";", errorMsg));
            }

            // try-with-resources closes both workbooks after they are written. If getOtherWorkbook
            // returns null, the language skips closing it.
            try (Workbook workbook = reqReturn.getWorkbook()) {
                try (Workbook otherWorkbook = reqReturn.getOtherWorkbook()) {
                    String workbookType = reqReturn.getRequestType();
                    stopwatch.reset().start();
                    String url = ImportAndExportUtil.writeFile(workbook, dataRequest.getSheetName(), 43200);
                    // The empty default matters because Guava's ImmutableMap.of rejects null
                    // values, and mergeSheet treats a blank otherUrl as "no other workbook".
                    String otherUrl = "";
                    if (otherWorkbook != null) {
                        otherUrl = ImportAndExportUtil.writeFile(otherWorkbook, dataRequest.getSheetName(), 43200);
                    }
                    log.info("doExportRequest writeTmpFile time: {}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

                    // These key names are the contract with completeTask and mergeSheet. Renaming
                    // one here breaks both readers.
                    Map<String, String> map = ImmutableMap.of("url", url, "otherUrl", otherUrl, "workbookType", workbookType);
                    return TaskResult.success(subTask.getId(), map);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A message is always supplied: when the exception has no message, the stack trace
            // text is used instead.
            String errMsg = e.getMessage();
            if (errMsg == null) {
                errMsg = CommonServiceHelper.getStackTraceStr(e);
            }
            return TaskResult.failure(subTask.getId(), null, errMsg);
        }
    }


    /**
     * Progress counts finished sub-tasks, succeeded plus failed, against the total. For example, 3
     * succeeded and 1 failed out of 8 passes 4 and 8 to getRatio. The parsed request is stored
     * back on the master task, and its export log id selects the record to update.
     */
    @Override
    public void afterExecute(MasterTask masterTask, SubTask subTask, TaskResult taskResult) {
        String progress = ReportExportHelper.getRatio(masterTask.getSucceedTask() + masterTask.getFailedTask(),
                masterTask.getTotalTask());
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(masterTask.getTaskParam());
        masterTask.setTaskParam(taskRequest);
        String exportFileId = String.valueOf(taskRequest.getExportLogId());
        ExportLogService.getInstance().updateExportFileProgress(exportFileId,progress);
    }

    @Override
    public TaskResult completeTask(MasterTask masterTask, List<SubTask> subTasks) {
        // With no sub-tasks the method returns success with id 0 and a null result, and the export
        // log is not updated.
        if (CollectionUtils.isEmpty(subTasks)) {
            return TaskResult.success(0L, null);
        }
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(masterTask.getTaskParam());
        // The first data request stands for the whole batch: it supplies the file name, the export
        // type and the process type used below.
        ReportExportDataRequest  request = taskRequest.getExportDataRequests().get(0);
        String fileName = request.getFileName();
        // A set, so identical messages from several sub-tasks appear only once in the joined text.
        Set<String> errorMsgs = new HashSet<>(subTasks.size());
        String url = null;
        //只有一条子任务则直接更新错误信息
        if (subTasks.size() == 1) {
            // The sub-task's own file URL is used as is; no merge or zip happens, and its otherUrl
            // is not used. A null task result leaves both url and errors empty.
            TaskResult taskResult = subTasks.get(0).getTaskResult();
            if (taskResult != null) {
                if (taskResult.isSuccess()) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) taskResult.getResult();
                    url = result.get("url");
                } else {
                    errorMsgs.add(taskResult.getErrorMessage());
                }
            }
        } else {
            // The metadata default of the mergesheet field decides this, and the supplier makes
            // true the fallback.
            Boolean mergeSheet = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("bgm_reportexport", "mergesheet", ()-> true);

            //模板导出 or 开启合并sheet
            if (mergeSheet || ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()) {
                url = mergeSheet(subTasks,taskRequest, request, fileName, errorMsgs);
            } else {
                // Failed sub-tasks add their messages, and successful ones with a blank URL are
                // skipped, so the zip holds only the files that were actually produced.
                List<String> fileUrls = new ArrayList<>(subTasks.size());
                for (SubTask subTask : subTasks) {
                    TaskResult taskResult = subTask.getTaskResult();
                    if (taskResult != null) {
                        if (taskResult.isSuccess()) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> result = (Map<String, String>) taskResult.getResult();
                            String tempUrl = result.get("url");
                            if (StringUtils.isNotBlank(tempUrl)) {
                                fileUrls.add(tempUrl);
                            }
                        } else {
                            errorMsgs.add(taskResult.getErrorMessage());
                        }
                    }
                }
                //压缩并上传文件
                url = ReportExportHelper.zipAndUpload(fileUrls, fileName);
            }
        }

        // Success depends only on whether a URL was produced. A batch in which some sub-tasks
        // failed still succeeds, and their messages travel in "errMsg" and in the export log.
        String errorMsg = String.join(";", errorMsgs);
        ReportExportHelper.updateExportInfo(url, String.valueOf(taskRequest.getExportLogId()), request.getProcessType().getNumber(),errorMsg);
        if (StringUtils.isNotEmpty(url)) {
            ImmutableMap<String, String> result = ImmutableMap.of("url",url, "errMsg", errorMsg);
            return TaskResult.success(masterTask.getId(), result);
        } else {
            return TaskResult.failure(masterTask.getId(), null, errorMsg);
        }
    }

    /**
     * 合并sheet
     * @return url
     */
    private String mergeSheet(List<SubTask> subTasks, ReportExportTaskRequest taskRequest, ReportExportDataRequest dataRequest, String fileName, Set<String> errorMsgs) {
        // This container and helper are used only to compute the template row offset when
        // appending workbooks.
        POISpreadContainer spreadContainer = new POISpreadContainer(taskRequest.getExportLogId(), fileName, false);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(spreadContainer);
        String url =null;
        Workbook baseWorkBook =null;
        try {
            List<String> otherUrlList = new ArrayList<>(subTasks.size());
            Stopwatch stopwatch = Stopwatch.createStarted();
            // Sub-tasks are visited in list order. The first readable XSSF workbook becomes the
            // base, and each later one is appended to it. Failed results only add their error
            // message.
            for (SubTask subTask : subTasks) {
                TaskResult taskResult = subTask.getTaskResult();
                if (taskResult != null) {
                    if (taskResult.isSuccess()) {
                        @SuppressWarnings("unchecked")
                        Map<String, String> result = (Map<String, String>) taskResult.getResult();
                        String wbUrl = result.get("url");
                        String otherUrl = result.get("otherUrl");
                        final String workbookType = result.get("workbookType");

                        // Side workbooks are collected here and merged only for template exports,
                        // after the main loop.
                        if (StringUtils.isNotBlank(otherUrl)) {
                            otherUrlList.add(otherUrl);
                        }
                        InputStream in = null;
                        try {
                            in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(wbUrl);
                            Workbook workbook = WorkbookFactory.create(in);
                            // A workbook that is not XSSF is skipped without an error message. The
                            // finally block still closes its stream.
                            if (!(workbook instanceof XSSFWorkbook)) {
                                //子任务生成文件异常
                                continue;
                            }
                            if (baseWorkBook == null) {
                                // The base is wrapped in a streaming SXSSFWorkbook that keeps a
                                // window of 500 rows in memory, with compressed temp files and a
                                // shared strings table, so that appending many sheets does not
                                // hold every row.
                                baseWorkBook = new SXSSFWorkbook((XSSFWorkbook) workbook, 500, true, true);
                            } else {
                                // The offsets depend on the export type. A data export with page
                                // dimensions, or an export by organization, shifts rows by 2. A
                                // template export takes its row offset from the template model and
                                // shifts columns by 1. Any other type uses 0 for both.
                                int colOffset = 0;
                                int rowOffset = 0;
                                if (ReportExportTypeEnum.EXPORT_DATA == dataRequest.getExportTypeEnum() && dataRequest.getIncludePageDim()
                                        || ReportExportTypeEnum.EXPORT_BY_ORG == dataRequest.getExportTypeEnum()) {
                                    rowOffset = 2;
                                } else if (ReportExportTypeEnum.EXPORT_TEMPLATE == dataRequest.getExportTypeEnum()) {
                                    // The template model is loaded again for every appended
                                    // workbook, using the template id of the first data request.
                                    Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(dataRequest.getTemplateId()), true);
                                    ITemplateModel templateModel = pair.getLeft();
                                    rowOffset = exportTemplateHelper.getTemplateRowOffset(templateModel);
                                    colOffset = 1;
                                }

                                // A new column-count map is passed on each call, so no counts
                                // carry over from one appended workbook to the next.
                                POISheetMergeHelper.mergeWorkBook(true,baseWorkBook,workbook, workbookType, taskRequest.getExportLogId(),colOffset,rowOffset,new HashMap<>(1));
                            }
                        } catch (Exception e) {
                            // An exception in one workbook is recorded, and the loop moves on to
                            // the remaining sub-tasks.
                            log.error(e.getMessage(), e);
                            errorMsgs.add(e.getMessage());
                        }finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }
                    } else {
                        errorMsgs.add(taskResult.getErrorMessage());
                    }
                }
            }
            log.info("mergeWorkBook sheet:{} cost:{}ms", subTasks.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));

            stopwatch.reset().start();
            // If no workbook could become the base, url stays null, and completeTask then reports
            // the batch as failed.
            if (baseWorkBook != null) {
                //是否需要将other的sheet合并进来
                if (ReportExportTypeEnum.EXPORT_TEMPLATE == dataRequest.getExportTypeEnum()) {
                    if (CollectionUtils.isNotEmpty(otherUrlList)) {
                        // All side workbooks are first combined into one fresh XSSFWorkbook that
                        // shares a single column-count map across them. That combined workbook is
                        // then appended to the base once.
                        Workbook otherWorkBook = new XSSFWorkbook();
                        Map<String, AtomicInteger> sheetColCountMap = new HashMap<>(128);
                        for (String otherUrl : otherUrlList) {
                            Workbook wb = null;
                            InputStream in = null;
                            try {
                                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(otherUrl);
                                wb = WorkbookFactory.create(in);
                                POISheetMergeHelper.mergeWorkBook(false, otherWorkBook, wb, "fix", null, 0, 0,sheetColCountMap);
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                errorMsgs.add(e.getMessage());
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ex) {
                                        log.error(ex.getMessage(), ex);
                                    }
                                }

                                // Each downloaded side workbook is closed after its sheets are
                                // copied, whether or not the merge succeeded.
                                if (wb != null) {
                                    try {
                                        wb.close();
                                    } catch (IOException ex) {
                                        log.error(ex.getMessage(), ex);
                                    }
                                }
                            }
                        }

                        // The counts gathered while combining the side workbooks are cleared, so
                        // they do not affect the final append to the base.
                        sheetColCountMap.clear();
                        POISheetMergeHelper.mergeWorkBook(true,baseWorkBook,otherWorkBook,"fix",null,0, 0,sheetColCountMap);
                    }
                    log.info("mergeOtherWorkBook size:{} cost:{}ms",otherUrlList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                }
                // A write failure is recorded, and the method returns a null url.
                try {
                    url = ImportAndExportUtil.writeFile(baseWorkBook, fileName, 43200);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    errorMsgs.add(e.getMessage());
                }
            }

        } finally {
            // The base workbook is closed on every path, including when an exception escapes the
            // merge.
            if (baseWorkBook != null) {
                try {
                    baseWorkBook.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return url;
    }

    @Override
    public int getTimeout(SubTask subTask) {
        // Delegates to the helper with the task type from the base class, and execute uses the
        // same value for the per-log timeout.
        return ReportExportHelper.getTimeout(subTask, taskType);
    }

}
