/*
 * Writes the execution logs of a rule scheme. createExecLog opens a running main log. Detail rows
 * follow per rule, linked to it by mainlog. Status and progress updates reload the saved row,
 * change it and save it back. Only the main log updates are synchronized, on the shared instance,
 * so they run one at a time.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;

/**
 * 规则方案执行日志：主日志 eb_rulecaselog（方案、状态、信息、进度），每条规则一行明细 eb_rulecaselogdetaill
 * （mainlog、bizrule 为规则编码、seq、状态、执行范围、明细日志）
 */
public class RuleExecLogService {

    private static final String MAIN_LOG = "eb_rulecaselog";
    private static final String DETAIL_LOG = "eb_rulecaselogdetaill";
    private static final RuleExecLogService INSTANCE = new RuleExecLogService();

    public static RuleExecLogService getInstance() {
        return INSTANCE;
    }

    /** 方案开始执行时的主日志，返回其 id */
    public Long createExecLog(Long caseId, Long modelId) {
        DynamicObject execLog = BusinessDataServiceHelper.newDynamicObject(MAIN_LOG);
        execLog.set("rulecase", caseId);
        execLog.set("model", modelId);
        execLog.set("status", ReportRuleExecStatusEnum.EXEC_ING.getCode());
        // getRatio(0, 1) gives 0%.
        execLog.set("progress", getRatio(0, 1));
        execLog.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{execLog});
        // The id is read after save, so it is the stored row's id.
        return execLog.getLong("id");
    }

    /** 改主日志状态；信息为空时保留原信息，结束状态记下结束时间 */
    public synchronized void updateExecStatus(Long taskLogId, Date endTime, String code, String message) {
        DynamicObject execLog = BusinessDataServiceHelper.loadSingle(taskLogId, MAIN_LOG);
        if (execLog == null) {
            // A missing log is ignored silently instead of failing the caller.
            return;
        }
        execLog.set("status", code);
        // A null message keeps the stored one; an empty string replaces it.
        if (message != null) {
            execLog.set("message", message);
        }
        // Any code other than running counts as finished and gets an end time, the current time
        // when none is given.
        if (!ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(code)) {
            execLog.set("endtime", endTime == null ? new Date() : endTime);
        }
        SaveServiceHelper.save(new DynamicObject[]{execLog});
    }

    public synchronized void updateExecLogProgress(Long taskLogId, String progress) {
        DynamicObject execLog = BusinessDataServiceHelper.loadSingle(taskLogId, MAIN_LOG);
        if (execLog != null) {
            execLog.set("progress", progress);
            SaveServiceHelper.save(new DynamicObject[]{execLog});
        }
    }

    /** 百分比进度，如 1/4 为 "25%" */
    public String getRatio(int done, int total) {
        // Integer division truncates: 2 of 3 gives 66%. A total of zero or less reports 100%.
        return (total <= 0 ? 100 : done * 100 / total) + "%";
    }

    /**
     * Unlike the main log, the detail log starts each rule row in the running state with its
     * position and text.
     */
    public Long createDetailLog(Long taskLogId, RuleRow ruleRow, int index, String detailLog) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL_LOG);
        detail.set("mainlog", taskLogId);
        // Stores the rule's number, not its id.
        detail.set("bizrule", ruleRow.getRuleDto().getNumber());
        detail.set("seq", index);
        detail.set("status", DetailRuleExecStatusEnum.EXEC_ING.getCode());
        detail.set("detaillog", detailLog);
        SaveServiceHelper.save(new DynamicObject[]{detail});
        return detail.getLong("id");
    }

    public void updateDetailLogStatus(Long detailLogId, DetailRuleExecStatusEnum status, String detailLog) {
        // No null check here, unlike the main log updates; the detail row must exist.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(detailLogId, DETAIL_LOG);
        detail.set("status", status.getCode());
        detail.set("detaillog", detailLog);
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }

    /** 记下规则实际的执行范围 */
    public void updateDetailLogStatus(Long detailLogId, Map<String, Set<String>> realExecRange) {
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(detailLogId, DETAIL_LOG);
        // The range is saved as JSON text, one dimension code mapped to its member codes.
        detail.set("execrange", SerializationUtils.toJsonString(realExecRange));
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }
}
