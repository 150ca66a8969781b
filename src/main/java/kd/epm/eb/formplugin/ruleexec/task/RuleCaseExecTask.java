/*
 * Background task that runs one rule execution scheme. It builds a RuleCase from the stored scheme
 * and resolves the chosen range conditions into member sets through the model cache. It adds a row
 * for each entry whose rule is in the local rule cache, in seq order. It then creates a main log
 * and runs RuleExecCommand. Afterwards it polls the log until it leaves the running state or the
 * wait ends, and reports that status and message as the task's final progress.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 执行规则方案的后台任务。参数 caseId 为规则执行方案（eb_ruleexeccase），rangeId 为选择的执行范围
 * （eb_rulecaseexecrange.execrange：维度编码 → 成员条件）。方案分录按 seq 给出启用的规则，新建执行日志
 * （eb_rulecaselog）后由 RuleExecCommand 执行；任务结束时反馈日志的状态与信息。
 */
public class RuleCaseExecTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The caseId parameter must point to an existing scheme; its loaded object is used without
        // a null check.
        Long caseId = ObjUtils.getLong(params.get("caseId"));
        DynamicObject caseObj = BusinessDataServiceHelper.loadSingle(caseId, "eb_ruleexeccase");
        RuleCase ruleCase = new RuleCase();
        ruleCase.setId(caseId);
        ruleCase.setCaseNumber(caseObj.getString("number"));
        ruleCase.setModelId(caseObj.getLong("model"));
        ruleCase.setBizModelId(caseObj.getLong("bizmodel"));
        ruleCase.setAllowDisable(caseObj.getBoolean("allowdisable"));
        // Always CASE here, even when the scheme was generated from selected rules.
        ruleCase.setType(RuleExecCaseTypeEnum.CASE.getCode());

        Map<String, List<MemberCondition>> execRange = new HashMap<>(16);
        Long rangeId = ObjUtils.getLong(params.get("rangeId"));
        // Without a range id the map stays empty, so every row gets an empty range and both
        // selected range maps stay empty.
        if (IDUtils.isNotEmptyLong(rangeId)) {
            DynamicObject range = QueryServiceHelper.queryOne("eb_rulecaseexecrange", "execrange", new QFilter("id", "=", rangeId).toArray());
            // The range id must point to a saved range; the query result is used without a null
            // check.
            execRange = JSON.parseObject(range.getString("execrange"), new TypeReference<Map<String, List<MemberCondition>>>() {});
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
        for (Map.Entry<String, List<MemberCondition>> entry : execRange.entrySet()) {
            Set<String> members = new HashSet<>(16);
            for (MemberCondition condition : entry.getValue()) {
                // Each condition expands its member, view and range number into members. Members
                // reached by several conditions appear once, because they collect into a set.
                modelCache.getMember(entry.getKey(), IDUtils.toLong(condition.getViewId()), condition.getNumber(), Integer.parseInt(condition.getRange()))
                        .forEach(member -> members.add(member.getNumber()));
            }
            ruleCase.getSelExecRange().put(entry.getKey(), members);
            // A leaf check runs for each selected member, looked up by number without a view.
            ruleCase.getSelLeafExecRange().put(entry.getKey(), members.stream()
                    .filter(number -> modelCache.getMember(entry.getKey(), null, number).isLeaf()).collect(Collectors.toSet()));
        }

        // Rules come from the local cache of the business model and are keyed by id.
        // Collectors.toMap throws if two cached rules share an id.
        Map<Long, RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId()).getRuleDtoList()
                .stream().collect(Collectors.toMap(RuleDto::getId, Function.identity()));
        List<DynamicObject> entries = new ArrayList<>(caseObj.getDynamicObjectCollection("entryentity"));
        // Copied into a list and sorted by seq, so execution order follows seq rather than stored
        // order.
        entries.sort(Comparator.comparingInt(entry -> entry.getInt("seq")));
        for (DynamicObject entry : entries) {
            RuleDto ruleDto = rules.get(entry.getLong("bizrule"));
            // Entries whose rule is not in the cache are skipped without any log entry.
            if (ruleDto != null) {
                RuleRow row = new RuleRow(ruleDto);
                // All rows share the one range map parsed from the range record.
                row.setExecRange(execRange);
                ruleCase.getRowList().add(row);
            }
        }

        // Created before the command runs, so the command can write status and progress to this
        // id.
        Long logId = RuleExecLogService.getInstance().createExecLog(caseId, ruleCase.getModelId());
        RuleExecCommand command = new RuleExecCommand();
        command.setRuleCase(ruleCase);
        command.setTaskLogId(logId);
        command.doExecute();
        // 成功状态由 RuleExecCommand 异步写入，稍候再读
        DynamicObject execLog = BusinessDataServiceHelper.loadSingle(logId, "eb_rulecaselog");
        // At most 100 tries 50 ms apart, about five seconds; after that the status is reported
        // even if it is still running.
        for (int i = 0; i < 100 && ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(execLog.getString("status")); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, then reports whatever status was
                // read last.
                Thread.currentThread().interrupt();
                break;
            }
            execLog = BusinessDataServiceHelper.loadSingle(logId, "eb_rulecaselog");
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("logId", logId);
        // The message is the status code, a space and the log message; logId lets the caller open
        // the log.
        feedbackProgress(100, execLog.getString("status") + " " + execLog.getString("message"), data);
    }
}
