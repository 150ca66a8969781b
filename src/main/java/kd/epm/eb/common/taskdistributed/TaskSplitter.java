/*
 * TaskService calls split once per master task and copies the returned list.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.List;

import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;

/**
 * 任务拆分器：把主任务拆成子任务
 */
public interface TaskSplitter {
    List<SubTask> split(MasterTask masterTask);
}
