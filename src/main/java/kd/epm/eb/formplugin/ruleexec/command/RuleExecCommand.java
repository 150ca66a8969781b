/*
 * Runs a rule case. Each rule row is turned into a range of members per dimension, narrowed to
 * leaf members and to the user's selection, and then handled in one of three ways: cleared from
 * the cube, sent as a simple calculation to the multidimensional store, or paged through the algo
 * engine either locally or as a distributed task. doExecute drives the run, wrapping execCase with
 * task-log status updates, cancellation checks and integration-log callbacks on a shared pool.
 * Successor rules found while rows run are gathered in allRefOffsetRule and executed afterwards in
 * rule-graph order. The detailLog buffer and the judgeTime counter are mutable instance state
 * shared by every rule of a run, and ruleCase and taskLogId must be set before doExecute.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.dataintegration.entity.IntegrationExecStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseUpdateStatusException;
import kd.epm.eb.common.report.ruleexec.exception.RuleRangeNoLeafException;
import kd.epm.eb.common.report.ruleexec.exception.TooMuchNumberException;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.taskdistributed.TaskConstants;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.ruleexec.task.RuleTaskParam;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.utils.expr.ExpressionBridgeReflector;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * 规则执行器
 */
public class RuleExecCommand extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportRuleExecCommand.class);
    /**
     * Case being executed; its type, row list and status gate the run, and its row count is the
     * base of the progress ratio.
     */
    protected RuleCase ruleCase;
    /**
     * Id of the main execution log; every status, progress and detail-log write and every
     * cancellation check is keyed by it.
     */
    protected Long taskLogId;
    /**
     * Only the value "integration" makes the before and after callbacks write; any non-blank value
     * also lets executeOneRule use the real range as the selection when none was chosen.
     */
    private String bizSource;
    /**
     * Read only by the callbacks, which take its "mainLogId" entry (default 0) as the integration
     * log row to update.
     */
    private Map<String,Object> extraParam;
    /**
     * Earlier case log used by the no-argument doExecute; rules already recorded as detail rows
     * under it are skipped in execCase.
     */
    protected Long continueLogId;

    /**
     * 是否发布规则计算链路
     */
    protected Boolean releaseRulePushExecution = Boolean.FALSE;

    public void setRuleCase(RuleCase ruleCase) {
        this.ruleCase = ruleCase;
    }

    public void setTaskLogId(Long taskLogId) {
        this.taskLogId = taskLogId;
    }

    public String getBizSource() {
        return bizSource;
    }

    public void setBizSource(String bizSource) {
        this.bizSource = bizSource;
    }

    public Map<String, Object> getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(Map<String, Object> extraParam) {
        this.extraParam = extraParam;
    }

    public void setContinueLogId(Long continueLogId) {
        this.continueLogId = continueLogId;
    }

    public Boolean getReleaseRulePushExecution() {
        return releaseRulePushExecution;
    }

    public void setReleaseRulePushExecution(Boolean releaseRulePushExecution) {
        this.releaseRulePushExecution = releaseRulePushExecution;
    }

    /**
     * Text buffer for the rule that is running. executeOneRule clears it at the start of each
     * rule, appendDetailLog adds lines to it, and its content is saved to that rule's detail row
     * when the rule ends or fails.
     */
    private StringBuilder detailLog = new StringBuilder();

    /**
     * Scheduler hook that does nothing here; work happens only through doExecute.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    /**
     * Passes continueLogId so that a resumed run skips the rules its earlier run already
     * completed.
     */
    public void doExecute() {
        doExecute(continueLogId);
    }

    /**
     * caseLogId may be null, meaning every row runs; a missing case or task log makes this return
     * without writing any status.
     */
    public void doExecute(Long caseLogId){
        if (ruleCase == null || taskLogId == null) {
            return;
        }
        try {
            // Marks the integration log as running on a pool thread, so this step does not delay
            // the rule work.
            beforeBizCallback();
            // 校验是否取消
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            // 修改执行状态为执行中
            log.info("--execute updateExecuteFileStatus");
            // The log is moved to running before the case status check, so a rejected case still
            // passes through the running state before it is marked failed.
            this.updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_ING.getCode());

            // 检查执行状态
            log.info("--execute judgeCaseUpdate");
            // Only a case that is not being updated, or whose update has ended, may run; any other
            // status is handled by the dedicated catch, which records the status name as the
            // reason.
            if (ruleCase.getStatus() != CaseUpdateStatusEnum.NONE && ruleCase.getStatus() != CaseUpdateStatusEnum.UPDATE_END) {
                throw new RuleCaseUpdateStatusException(ruleCase.getStatus().getName());
            }
            // 执行方案
            log.info("--execute execCase");

            // Any exception that escapes a rule here stops the remaining rows and ends in one of
            // the catches below.
            execCase(caseLogId);
            log.info("--execute execCase end");
            // 修改方案执行状态为成功
            EpmThreadPools.CommPools.execute(() -> {
                // The success status is written asynchronously, while the cancellation check and
                // the callback below run on this thread.
                this.updateExecLogStatus(taskLogId, ResManager.loadKDString("执行成功", "RuleCase_27", "epm-eb-formplugin", new Object[0]), ReportRuleExecStatusEnum.EXEC_END.getCode());
            });
            // A cancel that arrives during the last rule still turns the outcome into a
            // cancellation and makes the callback report failure.
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            afterBizCallback(true);
        } catch (RuleCaseExecCancelException executeCancelException) {
            log.info("--execute executeCancelException");
            log.error(executeCancelException);
            // A cancellation writes no message, only the cancel-end status, and the integration
            // log is set to failed.
            this.updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());
            afterBizCallback(false);
        } catch (RuleCaseUpdateStatusException ruleCaseUpdateStatusException) {
            log.info("--execute cancel ruleCase's status is " + ruleCase.getStatus().getName());
            log.error(ruleCaseUpdateStatusException);
            // The message names the blocking case status, taken again from ruleCase at the time of
            // the catch.
            this.updateExecLogStatus(taskLogId, ResManager.loadResFormat("规则方案状态为%1，不允许执行。", "RuleCase_28", "epm-eb-formplugin", new Object[]{ruleCase.getStatus().getName()}), ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
            afterBizCallback(false);
        } catch (Exception e) {
            log.info("--execute error");
            log.error(e);
            // The stored message is the full stack trace cut to its first 2000 characters, so that
            // a long trace fits the log field.
            this.updateExecLogStatus(taskLogId, StringUtils.substring(ExceptionUtils.getStackTrace(e), 0, 2000), ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
            afterBizCallback(false);
        }
    }

    /**
     * 执行开始执行业务回调
     */
    public void beforeBizCallback(){
        // extraParam is serialized for the log line before the asynchronous update is queued.
        log.info("beforeBizCallback 业务回调"+JSON.toJSONString(extraParam));
        EpmThreadPools.CommPools.execute(() -> {
            if("integration".equals(bizSource)){
                Long mainLogId = MapUtils.getLong(extraParam,"mainLogId",0L);
                // The condition fruleexestatus != FAIL keeps a row already marked failed from
                // being overwritten, so an earlier failure stays visible.
                String sql = "update t_eb_integration_log set fruleexestatus=? where fid=? and fruleexestatus!=? ";
                List<Object[]> params = new ArrayList<>(1);
                // Parameters are, in order: the new status, the row id, and the failed status that
                // must not be replaced.
                Object[] param = {IntegrationExecStatus.ING.getVal(),mainLogId, IntegrationExecStatus.FAIL.getVal()};
                params.add(param);
                DB.executeBatch(BgBaseConstant.epm,sql,params);
            }
        });
    }

    /**
     * 执行结束业务回调
     */
    public void afterBizCallback(boolean isSuccess){
        log.info("afterBizCallback 业务回调"+JSON.toJSONString(extraParam));
        // Queued on the shared pool like the before-callback, so the two updates are not
        // guaranteed to be ordered with respect to each other.
        EpmThreadPools.CommPools.execute(() -> {
            if("integration".equals(bizSource)){
                Long mainLogId = MapUtils.getLong(extraParam,"mainLogId",0L);
                String sql = "update t_eb_integration_log set fruleexestatus=? where fid=? and fruleexestatus!=? ";
                List<Object[]> params = new ArrayList<>(1);
                Object[] param = {IntegrationExecStatus.SUSS.getVal(),mainLogId,IntegrationExecStatus.FAIL.getVal()};
                // On failure the row is set to FAIL, and the same guard then blocks any later
                // update to this row, including a success.
                if(!isSuccess){
                    param = new Object[] {IntegrationExecStatus.FAIL.getVal(),mainLogId, IntegrationExecStatus.FAIL.getVal()};
                }
                params.add(param);
                DB.executeBatch(BgBaseConstant.epm,sql,params);
            }
        });
    }

    /**
     * 所有引用的规则
     */
    private Set<String> allRefOffsetRule = new HashSet<>(16);

    /**
     * Replaces the shared set; successor ids that executeOneRule finds afterwards go into the set
     * passed here.
     */
    public void setAllRefOffsetRule(Set<String> allRefOffsetRule) {
        this.allRefOffsetRule = allRefOffsetRule;
    }

    /**
     * 方案执行
     */
    public void execCase(Long caseLogId){
        // 规则明细行
        List<RuleRow> rowList = ruleCase.getRowList();
        // For rule-type cases that do not allow disabled rules, a single row whose rule status is
        // false stops the whole case before any rule runs.
        if (RuleExecCaseTypeEnum.RULE.getCode().equals(ruleCase.getType())
                && !ruleCase.getAllowDisable() && rowList.stream().anyMatch(e -> !e.getRuleDto().getStatus())) {
            throw new KDBizException(ResManager.loadKDString("存在未发布的业务规则", "RuleCase_74", "epm-eb-formplugin", new Object[0]));
        }
        // 规则缓存
        RuleCacheContext context = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
        // Successor ids per rule, keyed by the rule id as a string; executeOneRule reads it to
        // collect rules for the post-row phase.
        Map<String, Set<String>> offSuccessorMap = context.getOffSuccessorMap();
        // 模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
        // 视图信息
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleCase.getBizModelId());
        // 成员属性
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());
        // 变量
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), ruleCase.getModelId());
        // 参数
        ExecuteRuleConfig execConfig = this.getConfig(ruleCase.getModelId());
        // Stays empty when not resuming, so that no row is skipped.
        Set<String> logExecutedRules = Sets.newHashSet();
        if (caseLogId != null) {
            QFilter filter = new QFilter("mainlog", "=", caseLogId);
            // Every detail row under the earlier log counts as executed, matched by the rule
            // number kept in its bizrule field.
            DynamicObjectCollection logDets = QueryServiceHelper.query("eb_rulecaselogdetaill", "bizrule", filter.toArray());
            logExecutedRules = logDets.stream().map(e -> e.getString("bizrule")).collect(Collectors.toSet());
        }
        // One context is shared by all rows and by the referenced-rule phase, so changes made to
        // it later, such as the selection range or the push flag, carry over to the rules that
        // follow.
        RuleExecContext ruleExecContext = new RuleExecContext(modelCache, viewMap, memberPropCache, varValues, execConfig, offSuccessorMap);
        ruleExecContext.setSelExecRange(ruleCase.getSelExecRange());
        ruleExecContext.setSelLeafExecRange(ruleCase.getSelLeafExecRange());
        ruleExecContext.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        // Per-rule paging overrides, loaded in one query for all rows; rules without an entry fall
        // back to the model parameters in getPages.
        Map<Long, ShrekPageTypeConfig> ruleShrekPageTypeConfigMap = this.getRuleShrekPageTypeConfigMap(rowList);
        // Index is 1-based; it numbers the detail rows, feeds updateProcess, and continues into
        // the referenced-rule phase.
        int index = 1;
        for (RuleRow ruleRow : rowList) {
            // A rule that already finished gets a fresh detail row that is ended at once, and the
            // index still advances, so numbering and progress match a full run.
            if (logExecutedRules.contains(ruleRow.getRuleDto().getNumber())) {
                log.info("--跳过规则：" + ruleRow.getRuleDto().getNumber());
                Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());
                RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
                index++;
                continue;
            }
            ShrekPageTypeConfig shrekPageTypeConfig = ruleShrekPageTypeConfigMap.get(ruleRow.getRuleDto().getId());
            if (shrekPageTypeConfig != null) {
                // Only rows whose rule has a configured override get one; the others keep whatever
                // they carried before.
                ruleRow.setShrekPageTypeConfig(shrekPageTypeConfig);
            }
            // A failure here propagates and stops the loop, except for skip-type exceptions, which
            // executeOneRule handles itself.
            this.executeOneRule(ruleRow, index, ruleExecContext);
            index++;
        }

        // 被引用规则
        if (!allRefOffsetRule.isEmpty()) {
            // Successor rules collected from the rows are run after all rows, in the order given
            // by the model's rule graph.
            log.info("--execute offsetRule");
            List<RuleDto> ruleDtoList = context.getRuleDtoList();
            // Collectors.toMap throws on duplicate keys, so each rule id in the cached list must
            // be unique.
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));
            MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(ruleCase.getBizModelId());
            // 最小依赖图
            Set<GraphNode> nodeSet = new HashSet<>(16);
            for (String ruleId : allRefOffsetRule) {
                // Nodes are built from ids alone, with an empty label, to pick the matching nodes
                // out of the full graph.
                nodeSet.add(new GraphNode(Long.parseLong(ruleId), ""));
            }
            // The induced subgraph keeps only the edges whose two ends are both in the collected
            // set, giving the smallest dependency graph for these rules.
            MutableGraph<GraphNode> childGraph = Graphs.inducedSubgraph(totalGraph, nodeSet);
            // 可以执行的节点
            while (!childGraph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(childGraph);
                for (GraphNode zeroNode : zeroNodes) {
                    RuleDto ruleDto = ruleDtoMap.get(zeroNode.getNodeId());
                    // Sampling and pushing are switched on in the shared config for every
                    // referenced rule, and they stay on for the rest of the run.
                    ruleExecContext.getExecConfig().setCollectResult(true);
                    // 推变动单元格到依赖计算
                    ruleExecContext.setPushRuleExecution(true);
                    // Ids that this call adds to allRefOffsetRule do not join childGraph, but they
                    // do enlarge the progress total in updateProcess.
                    executeOneRule(new RuleRow(ruleDto), index, ruleExecContext);
                    index++;
                    // Removing the node lowers the degree of its neighbours, so they can show up
                    // as zero nodes on the next pass.
                    childGraph.removeNode(zeroNode);
                }
            }
        }
    }

    private Map<Long, ShrekPageTypeConfig> getRuleShrekPageTypeConfigMap(List<RuleRow> rowList) {
        // No rows means no query and an immutable empty map.
        if (CollectionUtils.isEmpty(rowList)) {
            return Collections.emptyMap();
        }
        Map<Long,ShrekPageTypeConfig> ruleShrekPageTypeConfigMap = new HashMap<>(rowList.size());
        Set<Long> ruleIds = rowList.stream().map(e -> e.getRuleDto().getId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ruleIds);
        // Only the id and definedconfig columns are read for each rule.
        DynamicObjectCollection ruleDynList = QueryServiceHelper.query("eb_bizruleset", "id,definedconfig", qFilter.toArray());
        if(CollectionUtils.isNotEmpty(ruleDynList)){
            for(DynamicObject ruleDyn:ruleDynList){
                String definedConfigStr = ruleDyn.getString("definedconfig");
                // Rules without a stored definedconfig JSON get no entry, so the global paging
                // parameters apply to them.
                if(StringUtils.isEmpty(definedConfigStr)){
                    continue;
                }
                // The JSON is parsed into RuleDefinedConfig; only its paging part is kept here.
                RuleDefinedConfig ruleDefinedConfig = SerializationUtils.fromJsonString(definedConfigStr, RuleDefinedConfig.class);
                ShrekPageTypeConfig shrekPageTypeConfig = ruleDefinedConfig.getShrekPageTypeConfig();
                if(shrekPageTypeConfig==null){
                    continue;
                }
                // Keyed by rule id, which matches the lookup by ruleDto.getId() in execCase.
                ruleShrekPageTypeConfigMap.put(ruleDyn.getLong("id"),shrekPageTypeConfig);
            }
        }
        return ruleShrekPageTypeConfigMap;
    }

    /**
     * 执行单条规则
     */
    private void executeOneRule(RuleRow ruleRow, int index, RuleExecContext ruleExecContext) {
        // Clearing the shared buffer makes each detail row hold only this rule's messages.
        detailLog.setLength(0);
        detailLog.append(ResManager.loadResFormat("当前执行规则“%1”,采集变动数据参数“%2”。",  "RuleCase_65", "epm-eb-formplugin", new Object[]{ruleRow.getRuleDto().getNumber(), ruleExecContext.getExecConfig().isCollectResult()}));
        // The detail row is created before any check, so rules that are skipped or that fail also
        // leave a record at this index.
        Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());
        RuleDto ruleDto = ruleRow.getRuleDto();
        ShrekPageTypeConfig shrekPageTypeConfig = ruleRow.getShrekPageTypeConfig();
        try {
            // 规则中的主维度成员是否计算
            if (ruleDto.isLeftMainMemNotCalc()) {
                // Thrown as RuleRangeNoLeafException so that the catch below records the rule as
                // ended, not failed, and the case goes on.
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的主维度成员是不允许通过规则计算的成员，跳过当前规则。", "RuleCase_71", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(),}));
            }
            // 引用规则
            Set<String> offRefRule = ruleExecContext.getOffSuccessorMap().get(ruleDto.getId() + "");
            // Successors are collected only for published rules; execCase runs them after all rows
            // are done.
            if (offRefRule != null && !offRefRule.isEmpty()&&ruleDto.getStatus()) {
                allRefOffsetRule.addAll(offRefRule);
            }
            // 对应的数据集
            Long dataSetId = ruleDto.getDataSetId();
            // 补充执行范围
            Map<String, Set<String>> fillExecRange = ruleRow.getFillExecRange();
            // A range prepared ahead on the row takes priority; otherwise it is built from the
            // row's member conditions.
            if (fillExecRange == null) {
                fillExecRange = this.analyzeExecRange(ruleRow, ruleExecContext.getModelCache(), ruleExecContext.getViewMap(), ruleExecContext.getMemberPropCache(), ruleExecContext.getVarValues());
            }
            // 实际执行范围
            Map<String, Set<String>> realExecRange = this.analyzeRealExecRange(ruleDto, fillExecRange, ruleExecContext.getViewMap(), ruleExecContext.getModelCache());
            // The selection filter applies only to a saved case with a non-empty id.
            if (IDUtils.isNotEmptyLong(ruleCase.getId())) {
                // 业务来源调用且未选择执行范围时，以实际执行范围作为选择范围
                if(StringUtils.isNotBlank(bizSource)&&ruleExecContext.getSelExecRange().isEmpty()){
                    // When a business caller chose no range, this rule's real range becomes the
                    // selection, and the copy stays in the shared context for later rules too.
                    ruleExecContext.setSelExecRange(new HashMap<>(realExecRange));
                }

                // Narrows each dimension to the user's selection; an empty overlap skips the rule.
                realExecRange = this.filterSelRangeAndRealExecRange(ruleDto, realExecRange, ruleExecContext.getModelCache(), ruleExecContext.getSelExecRange(), ruleExecContext.getSelLeafExecRange());
            }
            // 规则范围过滤，删掉汇总成员
            realExecRange = this.filterScope(ruleDto, realExecRange, dataSetId, ruleExecContext.getModelCache());
            // 实际范围记录日志
            this.appendDetailLog(ResManager.loadResFormat("规则：%1的执行范围：%2。", "RuleCase_29", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), realExecRange}));
            // Records the final range on the detail row before any calculation starts.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, realExecRange);
            // 右式
            BinaryExpr binaryExpr = (BinaryExpr) ExpressionBridgeReflector.parse(ruleDto.getFormulaString());
            // 右式是否null或0
            boolean nullOrZero = this.analyzeRightIsNull(binaryExpr.getRight());
            // A right side of plain null or 0 means clearing data, e.g. a formula "X = 0" deletes
            // the cells in range instead of writing zeros.
            if (nullOrZero) {
                this.appendDetailLog(ResManager.loadResFormat("右等式为null或0，删除数据。", "RuleCase_43", "epm-eb-formplugin", new Object[]{}));
                // Clearing has no member-relation rows, so the triple carries an empty middle and
                // a null right part.
                Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = Triple.of(realExecRange, new ArrayList<>(0), null);
                // hasNumber is passed as false, so cartesian paging may still run the entity
                // optimization.
                Iterator<Map<String, Set<String>>> pagesIte = this.getPages(ruleExecContext, ruleDto, dataSetId, olapRelation, false, shrekPageTypeConfig);
                // 删除数据
                int pageCnt = 0;
                while (pagesIte.hasNext()) {
                    pageCnt++;
                    Map<String, Set<String>> page = pagesIte.next();
                    // Each page is deleted on its own, which keeps every delete call bounded.
                    this.doClearData(ruleExecContext.getModelCache(), page, ruleDto);
                }
                this.appendDetailLog(ResManager.loadResFormat("分页数：%1。", "RuleCase_35", "epm-eb-formplugin", new Object[]{pageCnt}));
                log.info("多维计算分页数：" + pageCnt);
            } else {
                // 是否执行笛卡尔积校验
                int rightCheckCart = ruleExecContext.getExecConfig().getRightCheckCart();
                // A threshold parameter of 0 turns the cartesian size check off.
                boolean rightCheckFlag = true;
                if (rightCheckCart == 0) {
                    rightCheckFlag = false;
                }
                // 右式是否含有实数
                boolean hasNumber = this.analyzeRightHasNumber(binaryExpr);
                // For example, with a limit of 100000 and a range of 3 entities × 12 periods ×
                // 5000 accounts = 180000 cells, a constant on the right fails the rule and, by
                // rethrow, the whole case.
                if (hasNumber && rightCheckFlag && calcDescartes(realExecRange).compareTo(new BigInteger(String.valueOf(rightCheckCart))) > 0) {
                    throw new TooMuchNumberException(ResManager.loadResFormat("规则：%1右式含有实数，执行范围笛卡尔积%2，超过允许大小%3，执行该规则会对数据库与系统后续运维造成很大影响，请优化。", "RuleCase_30", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), this.calcDescartes(realExecRange), rightCheckCart}));
                }
                // 简单校验
                CheckResult checkRes = CheckRuleSimpleUtils.check(ruleExecContext.getModelCache(), ruleDto);
                // The size of the unpaged range decides below whether the optimization paths are
                // tried.
                BigInteger descartes = this.calcDescartes(realExecRange);
                // 简单规则
                if (CheckResult.OlapCalc == checkRes) {
                    // A simple rule is computed by the multidimensional store through
                    // CalcBizTemplate, page by page.
                    this.appendDetailLog(ResManager.loadResFormat("规则为简单规则，传给多维库计算", "RuleCase_66", "epm-eb-formplugin", new Object[]{}));
                    List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(1);
                    // 多维计算orFilter保存成员关系
                    boolean olapCalcOrFilter = CommonUtils.getOlapCalcOrFilter();
                    // Ranges larger than CHECKRANGE (1000000 combinations) try a template-based or
                    // store-based reduction before paging.
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
                        Map<String, Set<String>> olapOptRange = realExecRange;
                        // With template scope on, the rule's linked templates are used to cut the
                        // range down to combinations those templates use.
                        if (ruleExecContext.getExecConfig().isTemplateScopeOpen()) {
                            // 按模板优化笛卡尔积
                            Map<Long, Set<Long>> templateMap = RuleRelationService.getInstance().listTemplateIdByRule(
                                    ruleCase.getModelId(), Collections.singleton(ruleDto.getId()));
                            // Yields one relation triple for each optimized subset; an empty
                            // result means the rule links to no usable template.
                            olapRelationList = RuleOptimizeUtil.getTemplateOptMap(
                                    templateMap, ruleDto, realExecRange, ruleExecContext.getTemplateModelMap(), ruleExecContext.getModelCache());
                            // Without templates, the fallback is either the store-side range
                            // optimization or the original range.
                            if (olapRelationList.isEmpty()) {
                                if (ruleExecContext.getExecConfig().getOlapCalcOpt()) {
                                    olapOptRange = PageUtil.getOlapOptRange(realExecRange, ruleDto, ruleExecContext.getModelCache());
                                    this.appendDetailLog(ResManager.loadResFormat("规则没关联到模版,多维计算范围优化。", "RuleCase_92", "epm-eb-formplugin", new Object[]{}));
                                    // The optimization returns fewer dimensions when one of them
                                    // became empty, which is treated as nothing to compute.
                                    if (olapOptRange.size() != realExecRange.size()) {
                                        throw new RuleRangeNoLeafException(
                                                ResManager.loadResFormat("多维优化范围为空，不计算", "RuleCase_88", "epm-eb-formplugin", new Object[]{}));
                                    }
                                } else {
                                    this.appendDetailLog(ResManager.loadResFormat("规则没关联到模板，计算原范围。", "RuleCase_85", "epm-eb-formplugin", new Object[]{}));
                                }
                                // With the orFilter switch on, member relations are kept as rows
                                // so that only related combinations are calculated.
                                if (olapCalcOrFilter) {
                                    // OrFilter优化
                                    log.info("多维计算orFilter成员关系优化");
                                    Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(olapOptRange, ruleDto,
                                            ruleExecContext.getModelCache(), ruleExecContext.getExecConfig().getMaxExecuteTime(), ruleExecContext.getBpMemberYearMap());
                                    olapRelationList.add(olapRelation);
                                } else {
                                    // 多维优化
                                    olapRelationList.add(Triple.of(olapOptRange, new ArrayList<>(0), null));
                                }
                            }
                        } else {
                            // 多维优化
                            if (ruleExecContext.getExecConfig().getOlapCalcOpt()) {
                                // Same optimization as the template fallback, used when template
                                // scope is off.
                                olapOptRange = PageUtil.getOlapOptRange(realExecRange, ruleDto, ruleExecContext.getModelCache());
                                // A lost dimension skips the rule rather than calculating a
                                // partial range.
                                if (olapOptRange.size() != realExecRange.size()) {
                                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("多维优化范围为空，不计算", "RuleCase_88", "epm-eb-formplugin", new Object[]{}));
                                }
                            }
                            if (olapCalcOrFilter) {
                                // OrFilter优化
                                log.info("多维计算orFilter成员关系优化");
                                Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(olapOptRange, ruleDto,
                                        ruleExecContext.getModelCache(), ruleExecContext.getExecConfig().getMaxExecuteTime(), ruleExecContext.getBpMemberYearMap());
                                olapRelationList.add(olapRelation);
                            } else {
                                // 多维优化
                                olapRelationList.add(Triple.of(olapOptRange, new ArrayList<>(0), null));
                            }
                        }
                    } else {
                        // Small ranges skip optimization and go straight to relation building or
                        // to the original range.
                        if (olapCalcOrFilter) {
                            // OrFilter优化
                            log.info("多维计算orFilter成员关系优化");
                            Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(realExecRange, ruleDto,
                                    ruleExecContext.getModelCache(), ruleExecContext.getExecConfig().getMaxExecuteTime(), ruleExecContext.getBpMemberYearMap());
                            olapRelationList.add(olapRelation);
                        } else {
                            // 原范围计算
                            olapRelationList.add(Triple.of(realExecRange, new ArrayList<>(0), null));
                        }
                    }
                    // 分页计算
                    for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel : olapRelationList) {
                        // Paging depends on the rule's own page type override, or else on the
                        // model parameter.
                        Iterator<Map<String, Set<String>>> pagesIte = this.getPages(ruleExecContext, ruleDto, dataSetId, olapRel, hasNumber, shrekPageTypeConfig);
                        while (pagesIte.hasNext()) {
                            Map<String, Set<String>> sub = pagesIte.next();
                            AlgoCalcRequest request = new AlgoCalcRequest(ruleCase.getModelId(), dataSetId, sub, Collections.singletonList(ruleDto));
                            // Relation dimensions and rows travel with each page, so the store can
                            // limit the page to the related combinations.
                            request.setRowMemberRelDims(olapRel.getMiddle());
                            request.setRowMemberRelList(olapRel.getRight());
                            CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
                            // Changed cells are returned only when sampling is on, or when the
                            // rule-release push below asks for them.
                            calcBizTemplate.setReturnChangeData(ruleExecContext.getExecConfig().isCollectResult());
                            // 规则发布才需要这一步推变动单元格到依赖计算
                            if (releaseRulePushExecution) {
                                // The rule-release flag forces changed cells to be returned so
                                // they can be pushed to dependent rules.
                                calcBizTemplate.setReturnChangeData(true);
                            }
                            // Flags the request as coming from this command.
                            request.setRuleExecCommand(Boolean.TRUE);
                            List<BGCell> changeCells = calcBizTemplate.doService(request);
                            // Changed cells may trigger dependent rule chains, depending on the
                            // push flags.
                            this.handlerPushToRuleExecution(dataSetId, changeCells, ruleExecContext.isPushRuleExecution(), ruleExecContext.getExecConfig().getCaseToExecution(), releaseRulePushExecution, ruleDto.getStatus());
                            // Page 0 selects the single-summary form of the sample log.
                            this.appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), 0, changeCells);
                            // Cancellation is polled on every second page, through the judgeTime
                            // counter.
                            this.judgeTaskCancel();
                        }
                    }
                } else if (CheckResult.AlgoCalc == checkRes) { // 复杂规则 传给algo计算 或 部分数据被锁定
                    // Complex rules, or rules over partly locked data, go through the algo engine
                    // with local or distributed paging.
                    this.appendDetailLog(ResManager.loadResFormat("规则为复杂规则或部分数据被锁定，传给algo引擎计算，笛卡尔积%1。", "RuleCase_32", "epm-eb-formplugin", new Object[]{descartes.toString()}));
                    List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(1);
                    // 多维优化
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
                        // Above CHECKRANGE the range is reduced to relation sets before paging.
                        this.appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。", "RuleCase_33", "epm-eb-formplugin", new Object[]{CHECKRANGE}));
                        if (ruleExecContext.getExecConfig().isTemplateScopeOpen()) {
                            // 按模板优化笛卡尔积
                            Map<Long, Set<Long>> templateMap = RuleRelationService.getInstance().listTemplateIdByRule(ruleCase.getModelId(),
                                    Collections.singleton(ruleDto.getId()));
                            // Template rows give several triples whose sizes are summed for the
                            // log; for example, two sets of 400000 and 250000 log 650000.
                            olapRelationList = RuleOptimizeUtil.getTemplateRowRelation(templateMap, ruleDto, realExecRange, null,
                                    ruleExecContext.getTemplateModelMap(), ruleExecContext.getModelCache(),ruleExecContext.getBpMemberYearMap());
                            // The sum starts at zero, so an empty template result logs 0 and
                            // pageExec then has nothing to run.
                            BigInteger _descartes = new BigInteger("0");
                            for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> triple : olapRelationList) {
                                _descartes = _descartes.add(this.calcDescartes(triple.getLeft()));
                            }
                            this.appendDetailLog(ResManager.loadResFormat("优化后执行集合笛卡尔积：%1，具体集合如下：%2。", "RuleCase_97", "epm-eb-formplugin",
                                    new Object[]{_descartes.toString(), JSON.toJSONString(olapRelationList.stream().map(Triple::getLeft).collect(Collectors.toList()))}));
                        } else {
                            // Without template scope, a single relation page is built from the
                            // full range within the configured maximum execution time.
                            Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(realExecRange, ruleDto,
                                    ruleExecContext.getModelCache(), ruleExecContext.getExecConfig().getMaxExecuteTime(), ruleExecContext.getBpMemberYearMap());
                            olapRelationList.add(olapRelation);
                            BigInteger _descartes = this.calcDescartes(olapRelation.getLeft());
                            this.appendDetailLog(ResManager.loadResFormat("优化后执行集合笛卡尔积：%1，具体集合如下：%2。", "RuleCase_97", "epm-eb-formplugin",
                                    new Object[]{_descartes.toString(), olapRelation.getLeft()}));
                        }
                    } else {
                        // Small ranges carry no relation data, so pageExec pages them as a plain
                        // cartesian product.
                        olapRelationList.add(Triple.of(realExecRange, null, null));
                    }
                    this.pageExec(ruleExecContext, ruleDto, dataSetId, olapRelationList);
                }
            }
            // Reached only when every page finished; skipped and failed paths write their own
            // status in the catches.
            this.appendDetailLog(ResManager.loadResFormat("规则：%1执行完成。", "RuleCase_36", "epm-eb-formplugin", new Object[]{ruleDto.getNumber()}));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (RuleRangeNoLeafException e) { // 规则没有叶子节点跳过
            // A skip ends the detail row normally and lets the case continue with the next rule.
            this.appendDetailLog(e.getMessage());
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (TooMuchNumberException e) { // 普通的计算方式太耗时，反馈
            this.appendDetailLog(e.getMessage());
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            // A cartesian limit breach marks the row failed and is rethrown, so doExecute fails
            // the whole case.
            throw e;
        } catch (Exception e) {
            // Any other error is logged with the rule number, marked failed, and rethrown to stop
            // the case.
            this.appendDetailLog(ResManager.loadResFormat("规则：%1执行出错，%2。", "RuleCase_37", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), ThrowableHelper.getMessage(e)}));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            throw e;
        } finally {
            // 更新执行进度
            this.updateProcess(index);
        }

        // 检查是否已经取消，是就抛异常
        RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
    }

    /**
     * 更新进度
     */
    public void updateProcess(int index){
        // 更新进度
        String process = RuleExecLogService.getInstance().getRatio(
                Math.min(index,(ruleCase.getRowList().size() + allRefOffsetRule.size())),
                ruleCase.getRowList().size() + allRefOffsetRule.size());
        // Ratio of min(index, total) to total, where total = rows + referenced rules. For example,
        // 3 rows and 2 referenced rules at index 4 give 4/5; the min caps the ratio at 100% while
        // the referenced set grows.
        RuleExecLogService.getInstance().updateExecLogProgress(taskLogId, process);
    }

    /**
     * 过滤选择的执行范围与规则的执行范围
     */
    public Map<String, Set<String>> filterSelRangeAndRealExecRange(RuleDto ruleDto, Map<String, Set<String>> realExecRange,
                                                                   IModelCacheHelper modelCache, Map<String, Set<String>> selExecRange, Map<String, Set<String>> selLeafExecRange) {
        // Built fresh, so the caller's real range is never changed.
        Map<String, Set<String>> resultExecRange = new HashMap<>(16);
        // 未选择执行范围时跳过
        if (selExecRange.isEmpty()) {
            // No selection skips the rule, because a saved case runs only within a chosen range.
            throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1未选择执行范围，跳过当前规则。", "RuleCase_84", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), ruleDto.getNumber()}));
        }

        // The first left-side metric decides whether leaf or full selections apply, so the left
        // side must name at least one metric.
        String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        Map<String, Set<String>> actSelExecRange = selExecRange;
        // For an aggregating metric only leaf members can be written, so the leaf selection
        // replaces the full one.
        if (metMember.hasAgg()) {
            // 度量可汇总时使用选择的叶子范围
            actSelExecRange = selLeafExecRange;
        }

        Map<String, Set<String>> finalSelExecRange = actSelExecRange;
        // Only dimensions of the real range are kept. For example, a real range of {E1,E2,E3} with
        // a selection of {E2,E4} gives {E2}; a selection of {E4} alone skips the rule.
        realExecRange.forEach((dimNum, members) -> {
            Set<String> selMembers = finalSelExecRange.get(dimNum);
            // A dimension missing from the selection, or selected empty, is not restricted.
            if (CollectionUtils.isEmpty(selMembers)) {//无限制
                resultExecRange.put(dimNum, members);
            } else {
                Sets.SetView<String> intersection = Sets.intersection(members, selMembers);
                if (CollectionUtils.isEmpty(intersection)) {
                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。",
                            "RuleCase_41", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimNum}));
                }
                // Guava's intersection is a live view, so it is copied into a standalone set.
                resultExecRange.put(dimNum, new HashSet<>(intersection));
            }
        });

        return resultExecRange;
    }

    /**
     * 获取分页
     */
    private Iterator<Map<String, Set<String>>> getPages(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId,
                                                        Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel, boolean hasNumber, ShrekPageTypeConfig shrekPageTypeConfig) {
        // The left part of the triple is the range to page; the relation parts are used only for
        // orFilter paging.
        Map<String, Set<String>> realExecRange = olapRel.getLeft();
        Map<String, Set<String>> optRange = realExecRange;
        BigInteger descartes = this.calcDescartes(realExecRange);
        this.appendDetailLog(ResManager.loadResFormat("规则为多维分页计算，笛卡尔积“%1”。", "RuleCase_69", "epm-eb-formplugin", new Object[]{descartes.toString()}));

        // Page type 0 means no paging, 1 means paging by organization, and 2 means paging by
        // cartesian size; the rule's override wins over the model parameter.
        int shrekPageType = shrekPageTypeConfig!=null? shrekPageTypeConfig.getShrekPageType() :ruleExecContext.getExecConfig().getShrekPageType();
        // The entity optimization runs only with cartesian paging, with no constant on the right,
        // and above 1000000 combinations.
        if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0 && !hasNumber && shrekPageType==2) {
            this.appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。", "RuleCase_33", "epm-eb-formplugin", new Object[]{CHECKRANGE}));
            // 优化
            optRange = RuleOptimizeUtil.optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange, ruleDto, ruleExecContext.getExecConfig().getMaxExecuteTime(), null);
            // An empty result, or one that lost a dimension, returns no pages, so the rule
            // computes nothing while still counting as finished.
            if (MapUtils.isEmpty(optRange) || realExecRange.size() != optRange.size()) {
                log.info("笛卡尔积优化后为空：" + JSON.toJSONString(optRange));
                return Collections.emptyIterator();
            }
        }
        // Stays empty for any page type other than 0, 1 or 2, which also computes nothing.
        Iterator<Map<String, Set<String>>> o = Collections.emptyIterator();

        //多维计算orFilter保存成员关系
        boolean olapCalcOrFilter = CommonUtils.getOlapCalcOrFilter();
        if(shrekPageType==0){
            // 不分页
            this.appendDetailLog(ResManager.loadKDString("多维计算分页方式为不分页。", "RuleCase_91", "epm-eb-formplugin", new Object[]{}));
            // The whole optimized range is sent as a single page.
            o = Collections.singleton(optRange).iterator();
        } else {
            // The organization page count is read even for cartesian paging, because it is the
            // fallback when that paging fails.
            int customShrekPage = shrekPageTypeConfig!=null ? shrekPageTypeConfig.getCustomShrekPage() :ruleExecContext.getExecConfig().getCustomShrekPage();
            if (shrekPageType==1){
                // 按组织分页
                this.appendDetailLog(ResManager.loadResFormat("多维计算分页方式为按组织分页，分页组织数：%1。", "RuleCase_89", "epm-eb-formplugin", new Object[]{customShrekPage}));
                // Pages split the entity members into groups of the configured size.
                o = getPagesByEntity(olapRel, optRange, customShrekPage);
            } else if (shrekPageType==2) {
                // 按笛卡尔积分页
                try {
                    int customShrekCartPage =shrekPageTypeConfig!=null ? shrekPageTypeConfig.getCustomShrekCartPage() :ruleExecContext.getExecConfig().getCustomShrekCartPage();
                    this.appendDetailLog(ResManager.loadResFormat("多维计算分页方式为按笛卡尔积分页，分页笛卡尔积数：%1。", "RuleCase_90", "epm-eb-formplugin", new Object[]{customShrekCartPage}));
                    if(olapCalcOrFilter) {
                        // Without relation dimensions, plain cartesian pages are cut from the
                        // relation's range.
                        if (CollectionUtils.isEmpty(olapRel.getMiddle())) {
                            o = PageUtil.getPageMapExcludeBpIterator(olapRel.getLeft(), customShrekCartPage);
                        } else {
                            // Relation dimensions without relation rows mean there is nothing
                            // related to compute.
                            if (CollectionUtils.isEmpty(olapRel.getRight())) {
                                log.warn("计算成员关系为空");
                                o = Collections.emptyIterator();
                            } else {
                                // The last row index (size − 1) is passed along with the
                                // dimensions, so the pages follow the relation rows.
                                o = PageUtil.getPageMapExcludeBpIterator(olapRel.getLeft(), customShrekCartPage,
                                    olapRel.getMiddle(), olapRel.getRight().size() - 1);
                            }
                        }
                    } else {
                        // Without orFilter, the optimized range is what gets paged.
                        o = PageUtil.getPageMapExcludeBpIterator(optRange, customShrekCartPage);
                    }
                } catch (Exception e) {
                    // Any paging error is logged and downgraded to organization paging instead of
                    // failing the rule.
                    log.warn("按笛卡尔积分页异常", e);
                    this.appendDetailLog(ResManager.loadResFormat("按笛卡尔积分页异常：%1，此规则改为按组织分页执行，分页数：%2。",
                            "RuleCase_79", "epm-eb-formplugin", new Object[]{e.getMessage(), customShrekPage}));
                    // 改为按组织分页
                    o = getPagesByEntity(olapRel, optRange, customShrekPage);
                }
            }
        }
        // The returned iterator is lazy for the cartesian cases, so the pages are produced while
        // the caller loops.
        return o;
    }

    /**
     * Pages by organization. When orFilter relations are active, the relation data can replace the
     * organization split: missing rows give no pages, and relations on the entity dimension give
     * one page over the whole range.
     */
    @NotNull
    private Iterator<Map<String, Set<String>>> getPagesByEntity(Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel,
                                                                Map<String, Set<String>> optRange, int customShrekPage) {
        // Organization pages are built first and replaced below when relation data decides
        // otherwise.
        List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(optRange, customShrekPage);
        Iterator<Map<String, Set<String>>> ite = orgPages.iterator();
        //多维计算orFilter
        if (CommonUtils.getOlapCalcOrFilter()) {
            // Relation mode without relation rows gives no pages at all.
            if (CollectionUtils.isEmpty(olapRel.getRight())) {
                log.warn("计算成员关系为空");
                ite = Collections.emptyIterator();
            } else {
                //如果参与计算成员关系维度是组织，则仅需一组循环
                if (olapRel.getMiddle().contains(SysDimensionEnum.Entity.getNumber())) {
                    // Relations on the entity dimension already bound the combinations, so
                    // splitting by organization is not needed.
                    ite = Collections.singleton(optRange).iterator();
                }
            }
        }
        return ite;
    }

    /**
     * 分页处理
     */
    private void pageExec(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId, List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList) {
        // Page counter for the sample log; it keeps running across all relation triples of the
        // rule.
        int i = 1;
        for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel : olapRelationList) {
            Map<String, Set<String>> itemMap = olapRel.getLeft();
            // Empty relation ranges are skipped with a warning rather than failing the rule.
            if (MapUtils.isEmpty(itemMap)) {
                log.warn("计算范围为空");
                continue;
            }
            PageUtil.PageIterator<Map<String, Set<String>>> pageIte;
            if (CollectionUtils.isEmpty(olapRel.getMiddle())) {
                // Without relation dimensions, the range is cut into pages of the configured page
                // size.
                pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, ruleExecContext.getExecConfig().getPageSize());
            } else {
                // Relation dimensions without rows give nothing to compute for this triple.
                if (CollectionUtils.isEmpty(olapRel.getRight())) {
                    log.warn("计算成员关系为空");
                    continue;
                } else {
                    // Relation-aware paging over the rows, passing the last row index size − 1.
                    pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, ruleExecContext.getExecConfig().getPageSize(), olapRel.getMiddle(), olapRel.getRight().size() - 1);
                }
            }
            // A page count above the maximum fails the rule before any page is computed; the
            // default is 1000 when the global field gives no value.
            if (pageIte.getPage() > ruleExecContext.getExecConfig().getAlgomaxpage()) {
                log.warn("规则执行分页数量超过限制:" + ruleExecContext.getExecConfig().getAlgomaxpage());
                String msg = ResManager.loadResFormat("规则执行分页数量超过限制：“%1”。", "RuleCase_86", "epm-eb-formplugin", new Object[]{ruleExecContext.getExecConfig().getAlgomaxpage()});
                this.appendDetailLog(msg);
                throw new KDBizException(msg);
            }
            // The deadline is set once per relation triple, from now plus the configured minutes
            // (10 by default).
            Date endTime = DateUtils.addMinutes(new Date(), ruleExecContext.getExecConfig().getAlgopagemaxminute());

            //开启异步分布式并发
            if(ruleExecContext.getExecConfig().getUseTaskEngine() && pageIte.getPage()>5){
                // With the task engine enabled and more than 5 pages, all pages go to the
                // distributed task system as one master task.
                log.info("提交到分布式任务系统");
                // Every page becomes a task parameter that carries the same push flags as local
                // execution.
                List<RuleTaskParam> taskParamList = new ArrayList<>(100);
                while (pageIte.hasNext()) {
                    Map<String, Set<String>> sub = pageIte.next();
                    RuleTaskParam taskParam = new RuleTaskParam(ruleCase.getModelId(),ruleCase.getBizModelId(),dataSetId,ruleDto.getId(),sub);
                    taskParam.setRowMemberRelDims(olapRel.getMiddle());
                    taskParam.setRowMemberRelList(olapRel.getRight());
                    taskParam.setPushRuleExecution(ruleExecContext.isPushRuleExecution());
                    taskParam.setCaseToExecution(ruleExecContext.getExecConfig().getCaseToExecution());
                    taskParam.setReleaseRulePushExecution(releaseRulePushExecution);
                    taskParamList.add(taskParam);
                }
                //提交任务

                MasterTask masterTask = TaskType.RULE_TASK.createTask(ruleCase.getCaseNumber(),3);
                // Fast-fail completion makes one failed subtask fail the whole master task.
                masterTask.setCompletionPolicy(TaskConstants.CompletionPolicy.FAST_FAIL);
                masterTask.setTaskParam(taskParamList);
                // The submitted task runs on its own; this thread only waits for its status.
                Long taskId = TaskService.getInstance().submitTask(masterTask);

                //轮询结果
                String msg;
                // Polls every 10 seconds until completion, failure, timeout or cancellation.
                while (true){
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt while waiting is rethrown unchecked and fails the rule.
                        throw new RuntimeException(e);
                    }
                    MasterTask queryTask = TaskService.getInstance().queryTask(taskId);
                    // Only COMPLETED ends the wait successfully; any other final status is handled
                    // below.
                    if(queryTask.getStatus() == TaskConstants.TaskStatus.COMPLETED){
                        break;
                    } else if(queryTask.getStatus() == TaskConstants.TaskStatus.FAILED
                            || queryTask.getStatus() == TaskConstants.TaskStatus.PARTIAL_SUCCESS){
                        //内部异常 直接抛出
                        msg = ResManager.loadResFormat("分布式任务执行异常。", "RuleCase_93", "epm-eb-formplugin", new Object[]{});
                        // FAILED and PARTIAL_SUCCESS both fail the rule, since a partial result is
                        // not accepted.
                        log.warn(msg);
                        this.appendDetailLog(msg);
                        throw new KDBizException(msg);
                    }else{
                        if (endTime.getTime() < new Date().getTime()) {
                            msg = ResManager.loadResFormat("规则执行超过时间限制：“%1”分钟。", "RuleCase_87", "epm-eb-formplugin", new Object[]{ruleExecContext.getExecConfig().getAlgopagemaxminute()});
                            log.warn(msg);
                            this.appendDetailLog(msg);
                            String remark = ResManager.loadResFormat("业务端等待超时。", "RuleCase_94", "epm-eb-formplugin", new Object[]{});
                            // On timeout the master task is marked failed with a remark before the
                            // rule fails, so the task system stops treating it as pending.
                            TaskService.getInstance().updateTaskResult(taskId,TaskResult.failure(taskId,null,remark));
                            throw new KDBizException(msg);
                        }
                        // A user cancel is passed on to the distributed task as a failure before
                        // being rethrown.
                        try {
                            this.judgeTaskCancel();
                        } catch (RuleCaseExecCancelException e){
                            String remark = ResManager.loadResFormat("业务端用户取消。", "RuleCase_95", "epm-eb-formplugin", new Object[]{});
                            // The remark records that the cancel came from the business side.
                            TaskService.getInstance().updateTaskResult(taskId,TaskResult.failure(taskId,null,remark));
                            throw e;
                        }
                    }
                }
            }else{
                // 以分页为单位执行计算
                while (pageIte.hasNext()) {
                    // The deadline is checked before each page, so a page already running is
                    // allowed to finish.
                    if (endTime.getTime() < new Date().getTime()) {
                        String msg = ResManager.loadResFormat("规则执行超过时间限制：“%1”分钟。", "RuleCase_87", "epm-eb-formplugin", new Object[]{ruleExecContext.getExecConfig().getAlgopagemaxminute()});
                        log.warn(msg);
                        this.appendDetailLog(msg);
                        throw new KDBizException(msg);
                    }
                    // Each page is computed and saved as a separate request that holds only this
                    // rule.
                    Map<String, Set<String>> sub = pageIte.next();
                    AlgoCalcRequest request = new AlgoCalcRequest(ruleCase.getModelId(), dataSetId, sub, Collections.singletonList(ruleDto));
                    request.setRowMemberRelDims(olapRel.getMiddle());
                    request.setRowMemberRelList(olapRel.getRight());
                    // calcAndSave returns the changed cells, which are used for pushing and
                    // sampling.
                    List<BGCell> currChangeCell = OlapCommService.getInstance().calcAndSave(request);
                    this.handlerPushToRuleExecution(dataSetId, currChangeCell, ruleExecContext.isPushRuleExecution(), ruleExecContext.getExecConfig().getCaseToExecution(), releaseRulePushExecution, ruleDto.getStatus());
                    // Pages are numbered from 1 in the sample log.
                    this.appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), i++, currChangeCell);
                    // Cancellation is checked every second page, the same as in the simple path.
                    this.judgeTaskCancel();
                }
            }

        }
    }

    /**
     * 推变动单元格到依赖计算
     */
    public void handlerPushToRuleExecution(Long dataSetId, List<BGCell> changeCells,
                                            boolean pushRuleExecution, boolean caseToExecution, Boolean releaseRulePushExecution, Boolean ruleStatus) {
        // A push on rule release applies only to a published rule.
        boolean serviceRulePush = releaseRulePushExecution && ruleStatus;
        // Nothing is pushed when there are no changed cells, or when none of the three push
        // triggers is set.
        if (CollectionUtils.isNotEmpty(changeCells) && (pushRuleExecution || caseToExecution || serviceRulePush)) {
            this.appendDetailLog(ResManager.loadResFormat("推变动单元格到依赖计算", "RuleCase_38", "epm-eb-formplugin", new Object[]{}));
            // Dependent rules are run again for the changed cells as a repeat calculation.
            RuleExecutionService.getInstance().executeRuleChain(null, dataSetId, ruleCase.getModelId(), changeCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());
        }
    }

    /**
     * Does nothing unless sampling is on; page 0 logs the summary form even when no cells changed.
     */
    private void appendChangeCellToDetailLog(ExecuteRuleConfig config, int page, List<BGCell> changeCells) {
        if (!config.isCollectResult()) {
            return;
        }
        if (page < 1) {
            this.appendDetailLog(ResManager.loadResFormat("修改行数[%1],结果采样:", "RuleCase_39", "epm-eb-formplugin", new Object[]{changeCells.size()}));
            this.logChangeCell(changeCells);
        } else {
            // Paged runs skip pages that changed nothing, so the log is not filled with empty
            // entries.
            if (changeCells.size() == 0) {
                return;
            }
            this.appendDetailLog(ResManager.loadResFormat("第%1页，修改行数%2，结果采样%3。",  "RuleCase_40", "epm-eb-formplugin", new Object[]{page, changeCells.size()}));
            this.logChangeCell(changeCells);
        }
    }

    /**
     * 添加前5个变动单元格到detailLog
     */
    private String logChangeCell(List<BGCell> changeCells) {
        // At most the first 5 changed cells go into detailLog as JSON; for example, 12 changes log
        // only cells 0 through 4.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(changeCells.size(), 5); i++) {
            this.appendDetailLog(JSON.toJSONString(changeCells.get(i)));
        }
        return sb.toString();
    }

    /**
     * 过滤计算范围 过滤掉非末级
     */
    public Map<String, Set<String>> filterScope(RuleDto ruleDto, Map<String, Set<String>> ruleScope, Long dataSetId, IModelCacheHelper modelCache) {
        // The result is a new map with its own sets, so the caller's range is not changed.
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        // The first metric in the range decides whether leaf filtering applies, so the range must
        // contain the metric dimension.
        String metNumber = ruleScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        // A metric that does not aggregate can write to any member, so the range is copied
        // unchanged.
        if (!metMember.hasAgg()) {
            ruleScope.forEach((k, v) -> leafScope.put(k, new HashSet<>(v)));
            return leafScope;
        }
        // Members are resolved under the rule's control range view, so leaf status follows that
        // view.
        Long bizCtrlRangeId = ruleDto.getBizCtrlRangeId();
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMemberByAnyView(bizCtrlRangeId, dimNumber, memberNumber);
                // Only leaf members are kept; for example, a parent ALL with children A and B in
                // the range keeps just A and B.
                if (member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            // A dimension with no leaf left skips the rule through RuleRangeNoLeafException.
            if (leafMembers.isEmpty()) {
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimNumber}));
            }
            leafScope.put(dimNumber, leafMembers);
        }
        // 过滤掉不参与计算的成员
        RuleFunctionUtils.removeNotCalcMembers(leafScope);
        return leafScope;
    }

    /**
     * Counts calls to judgeTaskCancel across the whole run, so the check frequency is shared by
     * every rule.
     */
    private int judgeTime = 0;
    /**
     * Cartesian size above which the optimization paths run: 1000000 combinations.
     */
    private static final long CHECKRANGE = 1_000_000;

    /**
     * 是否取消
     */
    private void judgeTaskCancel() {
        // Only every second call reaches the cancel check, which halves the number of log lookups
        // during dense paging.
        judgeTime++;
        if (judgeTime % 2 == 0) {
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(this.taskLogId);
        }
    }

    /**
     * 笛卡尔乘积
     */
    private BigInteger calcDescartes(Map<String, Set<String>> queryMemberMap) {
        // Product of set sizes over all dimensions, e.g. {2 entities, 12 periods, 50 accounts}
        // gives 1200; BigInteger avoids overflow on large ranges.
        return kd.epm.eb.common.utils.MapUtils.calcDescartes(queryMemberMap);
    }

    /**
     * 清空数据
     */
    private void doClearData(IModelCacheHelper modelCache, Map<String, Set<String>> realExecRange, RuleDto ruleDto) {
        // The model and dataset together give the cube that the delete is run against.
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(ruleDto.getDataSetId());
        // For a rule whose left side is not at leaf level, only the non-leaf members of each
        // dimension are deleted, one dimension at a time.
        if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {
            Map<String, Long> viewMap = ruleDto.getViewMap();
            for (Map.Entry<String, Set<String>> entry : realExecRange.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                // Members are resolved in the rule's view for each dimension to test for leaf
                // status.
                Set<String> notLeafSet = memSet.stream().map(e -> modelCache.getMember(dimNumber, viewMap.get(dimNumber), e)).filter(e -> !e.isLeaf()).map(BaseCache::getNumber).collect(Collectors.toSet());
                if (notLeafSet.isEmpty()) {
                    continue;
                }
                // Each delete keeps the full page range but swaps one dimension for its non-leaf
                // members; for example, Entity {P, E1} with parent P deletes Entity {P} across the
                // other dimensions.
                Map<String, Set<String>> deleteMap = new HashMap<>(realExecRange);
                deleteMap.put(dimNumber, notLeafSet);
                BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), deleteMap);
            }
        } else {
            // Leaf-level rules delete the whole page range in one call.
            BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), realExecRange);
        }
    }

    /**
     * 获取规则相关执行参数
     */
    private ExecuteRuleConfig getConfig(long modelId) {
        // Model-level parameters come first; global entity fields below fill in the paging limits
        // and switches.
        ExecuteRuleConfig executeRuleConfig = new ExecuteRuleConfig();
        // 执行方案（是否执行）
        executeRuleConfig.setCaseToExecution(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG025));
        // 允许执行时长（min）
        executeRuleConfig.setMaxExecuteTime(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG026));
        // 返回修改单元格（是否采样）
        executeRuleConfig.setCollectResult(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG027));
        // 多维计算按组织分页的分页数
        executeRuleConfig.setCustomShrekPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_page"));
        // 分页大小
        executeRuleConfig.setPageSize(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG040));
        // 右式实数执行是否生效（阈值校验）
        executeRuleConfig.setRightCheckCart(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG044));
        //多维计算分页类型
        executeRuleConfig.setShrekPageType(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "shrek_page_type"));
        //多维计算分页类型(笛卡尔积分页根据此参数值)
        executeRuleConfig.setCustomShrekCartPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_cart_page"));
        //按模板优化多维计算
        executeRuleConfig.setTemplateScopeOpen(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG072));
        //单次计算上限
        executeRuleConfig.setMemberCalcLimit(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG075));
        //从实体表中获取通过表字段自定义的规则参数
        try {
            // Default values apply when the global parameter field gives none: 1000 pages, 10
            // minutes, optimization on, task engine off.
            Integer algomaxpage = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "algomaxpage", () -> 1000);
            Integer algopagemaxminute = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "algopagemaxminute", () -> 10);
            Boolean olapCalcOpt = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "olap_calc_opt", () -> Boolean.TRUE);
            Boolean useTaskEngine = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "use_taskengine", () -> Boolean.FALSE);
            executeRuleConfig.setAlgomaxpage(algomaxpage);
            executeRuleConfig.setAlgopagemaxminute(algopagemaxminute);
            executeRuleConfig.setOlapCalcOpt(olapCalcOpt);
            executeRuleConfig.setUseTaskEngine(useTaskEngine);
        } catch (Exception ignore) {
            log.warn(ignore);
        }
        return executeRuleConfig;
    }

    /**
     * 追加日志信息
     */
    private void appendDetailLog(String log) {
        // Lines are separated with CRLF; the first line gets no leading separator.
        if (detailLog.length() != 0) {
            detailLog.append("\r\n");
        }
        detailLog.append(log);
    }

    /**
     * 分析右式是 null或0
     */
    private boolean analyzeRightIsNull(IExpress right) {
        // Only a bare null word (in any letter case) or the literal 0 counts; an expression such
        // as 0+0 does not.
        if ((right instanceof WordExpr && "null".equalsIgnoreCase(((WordExpr) right).toMdx())) || (right instanceof NumberExpr && "0".equalsIgnoreCase(((NumberExpr) right).toMdx()))) {
            return true;
        }
        return false;
    }

    /**
     * 分析右式是否 有常量数字
     */
    private boolean analyzeRightHasNumber(BinaryExpr binaryExpr) {
        // The right expression checks itself for constant numbers; this result drives the
        // cartesian guard and the paging choice.
        return binaryExpr.getRight().checkRightHasNumber();
    }

    /**
     * 分析实际的执行范围
     */
    public Map<String, Set<String>> analyzeRealExecRange(RuleDto ruleDto, Map<String, Set<String>> fillExecRange, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // 实际执行范围：左式和进取范围交集，均未指定时取维度全部成员
        Map<String, Set<String>> realExecRange = new HashMap<>(16);
        // Every dimension of the rule's dataset gets an entry, so the real range always covers the
        // full cube shape.
        String[] dimensionNums = modelCache.getDimensionNums(ruleDto.getDataSetId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        // The first left-side metric decides leaf-only selection for dimensions with no members
        // given.
        String metricNumber = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        for (String dimensionNum : dimensionNums) {
            Set<String> dimRef = new HashSet<>();
            realExecRange.put(dimensionNum, dimRef);
            Set<String> ruleMembers = leftMembers.get(dimensionNum);
            Set<String> selectMembers = fillExecRange.get(dimensionNum);

            // A dimension that neither the left side nor the fill range names is filled in only
            // for no-view dimensions; any other dimension skips the rule.
            if (ruleMembers == null && selectMembers == null) {
                // 非无视图维度直接报错
                if (!View.NoViewDimNums.contains(dimensionNum)) {
                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的%2维度适用范围无成员，请指定维度成员再执行规则，当前跳过该规则。", "RuleCase_70", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimensionNum}));
                }
                // 没选左式也没选的，默认全选
                List<Member> member = modelCache.getMember(dimensionNum, null, dimensionNum, RangeEnum.ALL.getIndex());
                // 度量是否可汇总
                Set<String> memberRef;
                // For an aggregating metric only leaf members of the whole dimension are taken;
                // otherwise all members are.
                if (modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
                    memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    memberRef = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }
                dimRef.addAll(memberRef);
            } else if (selectMembers == null) {
                // 选左式没选进取范围直接利用左式
                dimRef.addAll(ruleMembers);
            } else if (ruleMembers == null) {
                // 选进取范围没选左式直接利用进取范围
                dimRef.addAll(selectMembers);
            } else {
                // Both given means the intersection; for example, left {A,B,C} and fill {B,D} give
                // {B}.
                dimRef.addAll(ruleMembers);
                dimRef.retainAll(selectMembers);
            }
            // 交集为空直接报错
            if (dimRef.isEmpty()) {
                // An empty set from any branch skips the rule and names the dimension in the log.
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin", new Object[]{ruleDto.getNumber(), dimensionNum}));
            }
        }
        return realExecRange;
    }

    /**
     * 解析执行范围
     */
    public Map<String, Set<String>> analyzeExecRange(RuleRow ruleRow, IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues) {
        // 进取范围
        Map<String, Set<String>> fillExecRange = new HashMap<>();
        // Null conditions give an empty map, which leaves every dimension to the rule's left side.
        Map<String, List<MemberCondition>> execRange = ruleRow.getExecRange();
        // 以度量是否可汇总判断是否只取末级成员
        String metNumber = ruleRow.getRuleDto().getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        // Leaf-only filtering below depends on whether this metric aggregates.
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        if (execRange != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : execRange.entrySet()) {
                String dimensionNum = entry.getKey();
                List<MemberCondition> memberList = entry.getValue();
                // 元素集合
                Set<String> dimRef = new HashSet<>();
                // The dimension is added before its conditions are resolved, so a condition that
                // matches nothing still leaves an empty set, which then empties the intersection.
                fillExecRange.put(dimensionNum, dimRef);
                for (MemberCondition memberCondition : memberList) {
                    Long viewId = IDUtils.toLong(memberCondition.getViewId());

                    // Property conditions select every member carrying the property value in the
                    // condition's view.
                    if (memberCondition.isProp()) {
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum, memberCondition.getLongnumber());
                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                        Stream<Member> memberStream = propMemberList.stream();
                        if (metMember.hasAgg()) {
                            memberStream = memberStream.filter(Member::isLeaf);
                        }
                        Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    } else {
                        // 是否是变量
                        if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {
                            // Variables resolve only when budget-period values exist; otherwise
                            // the rule fails with a request to assign the variable.
                            if (varValues != null && varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                                String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。", "RuleRangeJsAction_1", "epm-eb-formplugin", new Object[0]);
                                // A variable can expand to several period numbers, and each one is
                                // expanded by the condition's range.
                                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(ruleCase.getModelId(), memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                                for (String memberNumber : memberNumbers) {
                                    String range = memberCondition.getRange();
                                    // The range string is parsed as an int range code, so a
                                    // non-numeric range throws.
                                    List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber, Integer.parseInt(range));
                                    Stream<Member> memberStream = member.stream();
                                    if (metMember.hasAgg()) {
                                        memberStream = memberStream.filter(Member::isLeaf);
                                    }
                                    Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                                    dimRef.addAll(memberRef);
                                }
                            } else {
                                throw new KDBizException(ResManager.loadKDString("请在规则列表中为变量赋值。", "RuleJsUtils_0", "epm-eb-formplugin", new Object[0]));
                            }
                            // Variable conditions are fully handled above, so the plain member
                            // path is skipped.
                            continue;
                        }
                        String number = memberCondition.getNumber();
                        String range = memberCondition.getRange();
                        // A plain member is expanded by its range code in the condition's view,
                        // e.g. the member itself or its descendants.
                        List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                        Stream<Member> memberStream = member.stream();
                        if (metMember.hasAgg()) {
                            memberStream = memberStream.filter(Member::isLeaf);
                        }
                        Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    }
                }
            }
        }
        return fillExecRange;
    }

    /**
     * 更新执行状态
     */
    public void updateExecLogStatus(Long taskLogId, String message, String code) {
        // Passes null for the second parameter and swaps the order to code then message expected
        // by the log service.
        RuleExecLogService.getInstance().updateExecStatus(taskLogId, null, code, message);
    }
}
