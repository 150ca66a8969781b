/*
 * Works out the current user's role on an approval bill from the bill's auditor, submitter and
 * adjust flag.
 */
package kd.epm.eb.business.approvetype;

import java.util.Objects;

import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 审批类型工具：当前用户在审批单中的角色
 */
public class ApproveUtils {
    /**
     * The object holds no state, so one shared instance serves all callers.
     */
    private static final ApproveUtils instance = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return instance;
    }

    public RejectStatus getProcessRejectStatus(Long reportProcessId, Long approveBillId) {
        ApproveBillInfo info = ApproveBillQuery.getInstance().getApproveBillInfo(approveBillId);
        // A bill that cannot be found gives a default status, with no further lookup.
        return info == null ? new RejectStatus() : getProcessRejectStatus(reportProcessId, info);
    }

    /**
     * 审批人可审批；提交人所在节点为提交节点；审批单允许时可调整
     */
    public RejectStatus getProcessRejectStatus(Long reportProcessId, ApproveBillInfo info) {
        RejectStatus status = new RejectStatus();
        // Both roles are checked against the user of the current call.
        Long userId = UserUtils.getUserId();
        // Objects.equals handles null ids, so a bill with no auditor simply gives false.
        status.setAuditor(Objects.equals(info.getAuditorId(), userId));
        status.setSubmitNode(Objects.equals(info.getSubmitterId(), userId));
        status.setCanAdjust(info.isCanAdjust());
        return status;
    }
}
