/*
 * Decides whether an approval bill lets the current user adjust a report still under approval.
 * Only the bill id and the current user decide the answer.
 */
package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;

/**
 * 审批中调整：审批单允许调整且当前用户为审批人时，审批中的报表可编辑
 */
public class ApproveAdjustUtils {
    private static final ApproveAdjustUtils instance = new ApproveAdjustUtils();

    public static ApproveAdjustUtils getInstance() {
        return instance;
    }

    public boolean approveAdjust(Long modelId, Long reportProcessId, IFormView view, Long approveBillId) {
        // An empty bill id returns false without querying.
        if (IDUtils.isEmptyLong(approveBillId)) {
            return false;
        }
        ApproveBillInfo info = ApproveBillQuery.getInstance().getApproveBillInfo(approveBillId);
        // All three must hold: a bill is found, it allows adjustment, and its auditor id equals
        // the current user id. A null auditor is treated as no permission.
        return info != null && info.isCanAdjust() && info.getAuditorId() != null
                && info.getAuditorId().equals(UserUtils.getUserId());
    }
}
