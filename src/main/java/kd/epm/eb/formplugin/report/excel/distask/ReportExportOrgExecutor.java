/*
 * Runs one organization's share of a report export inside the distributed task framework and
 * merges all shares at the end. Each subtask parameter is JSON holding an "entity" number and the
 * "taskRequest". execute reads them back, marks the export log as in progress, registers a timeout
 * and exports every template for that one entity. afterExecute pushes a progress percentage to the
 * export log after each subtask, and completeTask gathers all file URLs and error messages, zips
 * them and records the final status. The first data request supplies the model, views, dimension
 * ids and file name throughout.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportExportOrgExecutor extends AbstractTaskExecutor {
    private static final Log log = LogFactory.getLog(ReportExportOrgExecutor.class);

    public ReportExportOrgExecutor(TaskType taskType) {
        super(taskType);
    }


    /**
     * The "entity" entry must be present, since toString is called on it. The timeout is
     * registered under the export log id as a string, using the same value the framework gets from
     * getTimeout.
     */
    @Override
    public TaskResult execute(SubTask subTask) throws InterruptedException {
        Map<String, Object> paramMap = SerializationUtils.fromJsonString(subTask.getTaskParam(), Map.class);
        Object entity = paramMap.get("entity");
        Object taskParam = paramMap.get("taskRequest");
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(taskParam);

        ExportLogService.getInstance().updateExportLogToIng(taskRequest.getExportLogId());
        ExportExceptionHelper.getInstance().setTimeout(String.valueOf(taskRequest.getExportLogId()),
                getTimeout(subTask));

        //导出
        return exportByOrg(subTask, entity.toString(), taskRequest);

    }

    /**
     * Resolves the entity member in the request's entity view from the model cache, and pins data
     * type, version and budget period to the ids chosen on the request. The template ids come from
     * the keys of getExportTemplateList.
     */
    private TaskResult exportByOrg(SubTask subTask, String entityNumber, ReportExportTaskRequest taskRequest) {
        ReportExportDataRequest request = taskRequest.getExportDataRequests().get(0);
        Long modelId = request.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Member entityMem = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), entityNumber);
        Map<String, Long> defaultDimensionNumberIdMap = new HashMap<>(16);
        defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(), request.getDataTypeId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(), request.getVersionId());
        defaultDimensionNumberIdMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), request.getPeriodId());

        POIExportCommand poiExportCommand = new POIExportCommand(taskRequest);
        Map<Long, DynamicObject> templateInfoMap = poiExportCommand.getExportTemplateList(request, taskRequest);
        Set<Long> exportByOrgTemplateIdSet = templateInfoMap.keySet();
        try {
            List<String> fileUrls = poiExportCommand.doOrgExport(entityMem, request, taskRequest, exportByOrgTemplateIdSet, defaultDimensionNumberIdMap, false);
            List<String> errorMsg = poiExportCommand.getErrorMsg();
            // Errors the command collected without throwing turn the result into a failure that
            // still carries the files produced, with messages joined by ";".
            if (CollectionUtils.isNotEmpty(errorMsg)) {
                return TaskResult.failure(subTask.getId(), fileUrls, String.join(";", errorMsg));
            }
            return TaskResult.success(subTask.getId(), fileUrls);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            String errMsg = e.getMessage();
            // Some exceptions carry no message, so the stack trace text is used instead, which
            // keeps the failure reason non-null.
            if (errMsg == null) {
                errMsg = CommonServiceHelper.getStackTraceStr(e);
            }
            return TaskResult.failure(subTask.getId(), null, errMsg);
        }

    }

    @Override
    public void afterExecute(MasterTask masterTask, SubTask subTask, TaskResult taskResult) {
        // Progress counts succeeded plus failed subtasks over the total, so failures still advance
        // it. For example, 3 succeeded and 1 failed out of 8 gives "50%".
        String progress = ReportExportHelper.getRatio(masterTask.getSucceedTask() + masterTask.getFailedTask(), masterTask.getTotalTask());
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(masterTask.getTaskParam());
        // The master parameter may arrive as a map, so the parsed typed request is stored back on
        // the master task.
        masterTask.setTaskParam(taskRequest);
        String exportFileId = String.valueOf(taskRequest.getExportLogId());
        ExportLogService.getInstance().updateExportFileProgress(exportFileId, progress);
    }

    @Override
    public TaskResult completeTask(MasterTask masterTask, List<SubTask> subTasks) {
        // An empty or null subtask list returns success with id 0 and no result, and the export
        // log is left untouched.
        if (CollectionUtils.isEmpty(subTasks)) {
            return TaskResult.success(0L, null);
        }
        ReportExportTaskRequest taskRequest = ReportExportHelper.parseTaskParam(masterTask.getTaskParam());
        List<String> fileUrls = new ArrayList<>(subTasks.size());
        // Messages are gathered in a set, so the same error from several organizations appears
        // once, in no fixed order.
        Set<String> errorMsgs = new HashSet<>(subTasks.size());
        subTasks.forEach(t -> {
            if (t.getTaskResult() != null) {
                // Only list results are taken as file URLs. A subtask that failed by exception has
                // a null result and contributes only its message.
                if (t.getTaskResult().getResult() instanceof List) {
                    fileUrls.addAll((List<String>) t.getTaskResult().getResult());
                }
                if (StringUtils.isNotBlank(t.getTaskResult().getErrorMessage())){
                    errorMsgs.add(t.getTaskResult().getErrorMessage());
                }
            }
        });
        String errorMsg = String.join(";", errorMsgs);
        ReportExportDataRequest request = taskRequest.getExportDataRequests().get(0);
        // The URLs are always zipped here, even a single file, unlike batchExportUpload.
        String url = ReportExportHelper.zipAndUpload(fileUrls, request.getFileName());
        ReportExportHelper.updateExportInfo(url, String.valueOf(taskRequest.getExportLogId()),request.getProcessType().getNumber(),errorMsg);
        // The result is a success whenever a zip URL exists, even with partial errors, and carries
        // both url and errMsg. Without a URL it fails with the joined errors.
        if (StringUtils.isNotEmpty(url)){
            ImmutableMap<String, String> result = ImmutableMap.of("url", url, "errMsg", errorMsg);
            return TaskResult.success(masterTask.getId(), result);
        }
        return TaskResult.failure(masterTask.getId(), null, errorMsg);
    }

    /**
     * Delegates to the helper so the framework's timeout matches the one execute registers.
     */
    @Override
    public int getTimeout(SubTask subTask) {
        return ReportExportHelper.getTimeout(subTask, taskType);
    }
}
