/*
 * Turns a master task whose parameter is a list of RuleTaskParam pages into one subtask per page,
 * each carrying its page as JSON and taking the master's type, id and priority.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.taskdistributed.TaskSplitter;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;

/**
 * 分布式规则任务的拆分：RuleExecCommand 给出的每一页（RuleTaskParam）为一个子任务，键为“规则id-页号”
 */
public class RuleTaskSplitter implements TaskSplitter {

    @Override
    @SuppressWarnings("unchecked")
    public List<SubTask> split(MasterTask masterTask) {
        List<RuleTaskParam> params = (List<RuleTaskParam>) masterTask.getTaskParam();
        List<SubTask> subTasks = new ArrayList<>(params.size());
        // The sequence starts at 1 and runs across the whole list, not per rule: rule 100 followed
        // by rule 200 gives keys 100-1 and 200-2.
        int seq = 1;
        for (RuleTaskParam param : params) {
            subTasks.add(new SubTask(masterTask.getTaskType(), masterTask.getId(), param.getRuleId() + "-" + seq,
                    JSON.toJSONString(param), seq++, masterTask.getPriority()));
        }
        return subTasks;
    }
}
