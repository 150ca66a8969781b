/*
 * Splits an organization export master task into one subtask per entity to export. The entity list
 * comes from POIExportCommand for the first data request. Each subtask gets the entity number as
 * its key, a sequence number starting at 1, and a JSON parameter in the shape the org executor
 * reads back.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

public class ReportExportOrgSplitter implements TaskSplitter {
    private static final Log log = LogFactory.getLog(ReportExportOrgSplitter.class);

    @Override
    public List<SubTask> split(MasterTask masterTask) {
        // The parameter is cast directly, so it must be the typed request, as ReportExportService
        // sets it, not a map.
        ReportExportTaskRequest taskRequest = (ReportExportTaskRequest) masterTask.getTaskParam();
        ReportExportDataRequest request = taskRequest.getExportDataRequests().get(0);
        return splitByOrg(masterTask, request, taskRequest);
    }

    private List<SubTask> splitByOrg(MasterTask masterTask, ReportExportDataRequest request, ReportExportTaskRequest taskRequest) {
        POIExportCommand poiExportCommand = new POIExportCommand(taskRequest);
        List<Member> exportEntityList = poiExportCommand.getExportEntityList(request, taskRequest);
        poiExportCommand.getExportTemplateList(request, taskRequest);

        List<SubTask> subTaskList = new ArrayList<>(exportEntityList.size());
        int seq = 1;
        for (Member entity : exportEntityList) {
            String entityNumber = entity.getNumber();
            // Every subtask carries the full task request alongside its entity number. An empty
            // entity list yields no subtasks.
            String taskParam = SerializationUtils.toJsonString(ImmutableMap.of("entity", entityNumber, "taskRequest", taskRequest));
            SubTask subTask = new SubTask(masterTask.getTaskType(), masterTask.getId(), entityNumber, taskParam, seq++, masterTask.getPriority());
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

}
