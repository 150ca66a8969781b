/*
 * Serializable holder of three flags: auditor, submitNode and canAdjust. The two primitive flags
 * start false.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 报表在审批流中的驳回状态
 */
public class RejectStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean auditor;
    private boolean submitNode;
    /**
     * Uses a Boolean wrapper that defaults to FALSE, so the getter yields FALSE until set. A
     * setter call with null makes the getter return null.
     */
    private Boolean canAdjust = Boolean.FALSE;

    public boolean isAuditor() {
        return auditor;
    }

    public void setAuditor(boolean auditor) {
        this.auditor = auditor;
    }

    public boolean isSubmitNode() {
        return submitNode;
    }

    public void setSubmitNode(boolean submitNode) {
        this.submitNode = submitNode;
    }

    public Boolean getCanAdjust() {
        return canAdjust;
    }

    public void setCanAdjust(Boolean canAdjust) {
        this.canAdjust = canAdjust;
    }
}
