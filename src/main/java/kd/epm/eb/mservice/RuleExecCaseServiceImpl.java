/*
 * Runs a rule execution case in the calling request and turns the execution log the task wrote
 * into an API result.
 */
package kd.epm.eb.mservice;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.ruleexec.task.RuleCaseExecTask;

/**
 * 规则执行方案服务，以服务名 RuleExecCaseService 发布。参数即执行方案任务的参数：caseId 为规则执行方案，
 * rangeId 为可选的执行范围。方案由 RuleCaseExecTask 交 RuleExecCommand 在多维库上执行，返回执行日志的结果与信息。
 */
public class RuleExecCaseServiceImpl {

    @SuppressWarnings("unchecked")
    public ApiResult executeRuleExecCase(Map<String, Object> param) {
        // A missing map, or a caseId that ObjUtils cannot read as a long, is rejected before any
        // work starts.
        if (param == null || ObjUtils.getLong(param.get("caseId")) == null) {
            return ApiResult.fail(ResManager.loadKDString("参数为空,请检查。", "RuleExecCaseService_0", "epm-eb-mservice"));
        }
        RuleCaseExecTask task = new RuleCaseExecTask();
        // The task runs in the current request context and finishes before the next line reads its
        // result.
        task.execute(RequestContext.get(), param);
        // The task data is a JSON map whose logId points to the eb_rulecaselog row it wrote.
        Map<String, Object> data = SerializationUtils.fromJsonString(task.getTaskInfo().getData(), Map.class);
        DynamicObject execLog = BusinessDataServiceHelper.loadSingle(ObjUtils.getLong(data.get("logId")), "eb_rulecaselog");
        // Only status EXEC_END counts as success; success carries the task data, failure carries
        // none.
        ApiResult result = ReportRuleExecStatusEnum.EXEC_END.getCode().equals(execLog.getString("status"))
                ? ApiResult.success(data) : ApiResult.fail(null);
        // The log message is attached in both cases, so a failed result still tells why.
        result.setMessage(execLog.getString("message"));
        return result;
    }
}
