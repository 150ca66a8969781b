/*
 * Runs one sub-task of a distributed rule job. It parses the page parameters, finds the rule in
 * the local rule cache and calculates and saves that page through OLAP. If cells changed and a
 * push flag allows it, it starts the rule chain on those cells. Each sub-task reports its
 * changed-cell count, and the master task reports the count of successful sub-tasks.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 分布式规则任务的执行：按子任务的一页范围计算规则并保存，按页参数把变动单元格推到依赖规则；结果为变动单元格数
 */
public class RuleTaskExecutor extends AbstractTaskExecutor {

    public RuleTaskExecutor(TaskType taskType) {
        super(taskType);
    }

    @Override
    public TaskResult execute(SubTask subTask) {
        // The task parameter is JSON text matching RuleTaskParam.
        RuleTaskParam param = JSON.parseObject(subTask.getTaskParam(), RuleTaskParam.class);
        // Searches the cached rule list by id each time; rules missing from the cache give no
        // match.
        RuleDto ruleDto = RuleCacheService.getInstance().listRuleFromLocalCache(param.getBizModelId()).getRuleDtoList().stream()
                .filter(rule -> rule.getId().equals(param.getRuleId())).findFirst().orElse(null);
        if (ruleDto == null) {
            // A missing rule fails only this sub-task, with the rule id in the message.
            return TaskResult.failure(subTask.getId(), null, "rule " + param.getRuleId() + " is not enabled");
        }
        AlgoCalcRequest request = new AlgoCalcRequest(param.getModelId(), param.getDataSetId(), param.getRange(), Collections.singletonList(ruleDto));
        request.setRowMemberRelDims(param.getRowMemberRelDims());
        request.setRowMemberRelList(param.getRowMemberRelList());
        // Marks the calculation as run from a rule execution command.
        request.setRuleExecCommand(Boolean.TRUE);
        List<BGCell> changeCells = OlapCommService.getInstance().calcAndSave(request);
        // Pushing on release needs both the parameter flag and a true rule status; a null in
        // either counts as false.
        boolean servicePush = Boolean.TRUE.equals(param.getReleaseRulePushExecution()) && Boolean.TRUE.equals(ruleDto.getStatus());
        // The chain runs only when cells changed and at least one of the three push conditions
        // holds.
        if (!changeCells.isEmpty() && (param.isPushRuleExecution() || param.isCaseToExecution() || servicePush)) {
            RuleExecutionService.getInstance().executeRuleChain(param.getBizModelId(), param.getDataSetId(), param.getModelId(), changeCells,
                    RuleExecuteTypeEnum.REPEAT_CALC.getType());
        }
        // The result is the number of changed cells, zero when nothing changed.
        return TaskResult.success(subTask.getId(), changeCells.size());
    }

    @Override
    public TaskResult completeTask(MasterTask masterTask, List<SubTask> subTasks) {
        // Reports the master task's succeeded count; the sub-task results themselves are not
        // summed.
        return TaskResult.success(masterTask.getId(), masterTask.getSucceedTask());
    }
}
