/*
 * Splits one batch report-export request into one sub-task per data request, for
 * ReportExportBatchExecutor to run. Before splitting, it registers the master timeout and the
 * export log timeout, validates sheet names and template preview through POIExportCommand, and
 * copies the period, data type and version of the report process into every data request. Each
 * sub-task parameter is JSON with the keys "dataRequest" and "taskRequest", which is the shape the
 * executor decodes.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportExportBatchSplitter implements TaskSplitter {
    private static final Log log = LogFactory.getLog(ReportExportBatchSplitter.class);
    @Override
    public List<SubTask> split(MasterTask masterTask) {
        // Here the task parameter is cast directly to the typed request. An empty request list
        // yields no sub-tasks, and then no timeouts are registered.
        ReportExportTaskRequest taskRequest = (ReportExportTaskRequest) masterTask.getTaskParam();
        if (CollectionUtils.isEmpty(taskRequest.getExportDataRequests())) {
            return Collections.emptyList();
        }

        // 设置主任务执行超时时间
        ExportExceptionHelper.getInstance().setMasterTimeout(masterTask.getId(), taskRequest.getMasterExportTimeout());
        log.info("setMasterTimeout: masterTaskId={}, masterExportTimeout={}s", 
                masterTask.getId(), taskRequest.getMasterExportTimeout());
        
        // 同步设置导出日志的全局超时时间
        if (taskRequest.getExportLogId() != null && taskRequest.getExportTimeout() > 0) {
            ExportExceptionHelper.getInstance().setTimeout(
                    String.valueOf(taskRequest.getExportLogId()), 
                    taskRequest.getExportTimeout());
            log.info("setExportLogTimeout: exportLogId={}, timeout={}s (sync with master)", 
                    taskRequest.getExportLogId(), taskRequest.getExportTimeout());
        }
        
        POIExportCommand poiExportCommand = new POIExportCommand(taskRequest);
        // Both checks run before any sub-task is created. The template ids returned by the
        // sheet-name check are the ones checked for preview.
        Set<Long> templateIdSet = poiExportCommand.checkSheetName(taskRequest);
        poiExportCommand.checkExportTemplateIsPreview(templateIdSet);

        List<ReportExportDataRequest> exportDataRequests = taskRequest.getExportDataRequests();
        List<SubTask> subTaskList = new ArrayList<>(exportDataRequests.size());
        // The requests are changed in place before they are serialized, so every sub-task
        // parameter carries the filled values.
        fillCondition(exportDataRequests);

        // The sequence starts at 1 in list order, and the executor passes it on to
        // ExportTemplateHelper.setTaskSeq.
        int seq = 1;
        for (ReportExportDataRequest request : exportDataRequests) {
            // The task key is the first 50 characters of the sheet name.
            String taskKey = StringUtils.left(request.getSheetName(), 50);
            // The whole task request, including every data request, is serialized into each
            // sub-task along with its own data request.
            String taskParam = SerializationUtils.toJsonString(ImmutableMap.of("dataRequest", request, "taskRequest", taskRequest));
            SubTask subTask = new SubTask(masterTask.getTaskType(), masterTask.getId(), taskKey, taskParam, seq++, masterTask.getPriority());
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    /**
     * Uses the process id of the first request for all requests. split has already ensured the
     * list is not empty. When no process row matches, the requests are left unchanged.
     */
    private void fillCondition(List<ReportExportDataRequest> dataRequests) {
        Long reportProcessId = dataRequests.get(0).getProcessId();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "period, datatype, version",
                new QFilter[]{new QFilter("id", "=", reportProcessId)});
        if (dynamicObject != null) {
            long periodId = dynamicObject.getLong("period");
            long dataTypeId = dynamicObject.getLong("datatype");
            long versionId = dynamicObject.getLong("version");
            dataRequests.forEach(request -> {
                request.setPeriodId(periodId);
                request.setDataTypeId(dataTypeId);
                request.setVersionId(versionId);
            });
        }
    }
}
