/*
 * Turns a batch report export master task into sub-tasks, one per export data request, in list
 * order. Before splitting, it records the master timeout and, in some cases, an export log timeout
 * with ExportExceptionHelper, keyed by the master task id and the export log id. Each sub-task
 * carries the master's type, id and priority, a sheet-name key and a JSON payload.
 */
package kd.epm.eb.formplugin.report.batchexport.distask;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 批量报表导出拆分器
 */
public class ReportBatchExportSplitter implements TaskSplitter {

    private static final Log log = LogFactory.getLog(ReportBatchExportSplitter.class);

    /**
     * 遵循taskKey长度限制前提下，从任务请求中解析出子任务列表
     */
    @Override
    public List<SubTask> split(MasterTask masterTask) {
        // The master task parameter must be a ReportExportTaskRequest; any other type throws
        // ClassCastException here.
        ReportExportTaskRequest taskRequest = (ReportExportTaskRequest) masterTask.getTaskParam();
        if (CollectionUtils.isEmpty(taskRequest.getExportDataRequests())) {
            // A null or empty request list yields no sub-tasks, and no timeout is recorded in that
            // case.
            return Collections.emptyList();
        }

        // 存储本次任务的最大超时时间到master缓存
        ExportExceptionHelper.getInstance().setMasterTimeout(masterTask.getId(), taskRequest.getMasterExportTimeout());
        log.info("setMasterTimeout: masterTaskId={}, masterExportTimeout={}s",
                masterTask.getId(), taskRequest.getMasterExportTimeout());
        
        // 存在导出日志ID且设置了master超时时间时，同步设置导出日志的超时时间
        if (taskRequest.getExportLogId() != null && taskRequest.getMasterExportTimeout() > 0) {
            // This runs only when a log id exists and the master timeout is positive. The value
            // stored is getExportTimeout(); the master timeout only acts as the gate.
            ExportExceptionHelper.getInstance().setTimeout(
                String.valueOf(taskRequest.getExportLogId()), 
                taskRequest.getExportTimeout());
            log.info("setExportLogTimeout: exportLogId={}, timeout={}s (sync with master)",
                taskRequest.getExportLogId(), taskRequest.getExportTimeout());
        }

        List<ReportExportDataRequest> exportDataRequests = taskRequest.getExportDataRequests();
        List<SubTask> subTaskList = new ArrayList<>(exportDataRequests.size());
        int seq = 1;
        for (ReportExportDataRequest request : exportDataRequests) {
            // StringUtils.left caps the key at 50 characters: a 60-character sheet name keeps its
            // first 50, and a null name stays null.
            String taskKey = StringUtils.left(request.getSheetName(), 50);
            // 合并为SubTask的taskParam
            String taskParam = SerializationUtils.toJsonString(ImmutableMap.of(
                    "dataRequest", request,
                    "taskRequest", taskRequest));
            // seq starts at 1 and rises once per request, so three requests get sequence numbers
            // 1, 2 and 3 in list order.
            SubTask subTask = new SubTask(masterTask.getTaskType(), masterTask.getId(), taskKey, taskParam, seq++, masterTask.getPriority());
            subTaskList.add(subTask);
        }
        return subTaskList;
    }
}
