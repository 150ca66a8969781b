/*
 * Validates an export request and submits it to the distributed task service as a master task,
 * returning the Long that submitTask gives back. The first data request decides the task key and,
 * together with the new-batch flag, the task type.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

public class ReportExportService {
    public Long export(ReportExportTaskRequest reportExportTaskRequest){
        if (reportExportTaskRequest==null){
            throw new KDBizException("reportExportTaskRequest is null");
        }

        if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())){
            throw new KDBizException("reportExportTaskRequest.getExportDataRequests() is empty");
        }

        ReportExportDataRequest request = reportExportTaskRequest.getExportDataRequests().get(0);

        // The key is the zip name, or the file name when the zip name is empty, cut to 50
        // characters. For example, a 60-character file name keeps its first 50.
        String taskKey = org.apache.commons.lang3.StringUtils.left(StringUtils.isEmpty(request.getZipName()) ? request.getFileName() : request.getZipName(), 50);

        MasterTask masterTask;
        ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
        // The new batch flag takes precedence over the export type. Only EXPORT_BY_ORG picks the
        // org task type, and every other type falls to REPORT_EXPORT_BATCH, each with the same
        // value 5.
        if (reportExportTaskRequest.isNewBatchExport()){
            masterTask = TaskType.REPORT_BATCH_EXPORT.createTask(taskKey, 5);
        }
        else if (exportTypeEnum== ReportExportTypeEnum.EXPORT_BY_ORG) {
            masterTask = TaskType.REPORT_EXPORT_ORG.createTask(taskKey, 5);
        } else {
            masterTask = TaskType.REPORT_EXPORT_BATCH.createTask(taskKey, 5);
        }
        // The typed request is set directly, which the org splitter relies on when it casts the
        // parameter.
        masterTask.setTaskParam(reportExportTaskRequest);

        return TaskService.getInstance().submitTask(masterTask);
    }
}
