/*
 * Serializable holder for the bill fields that ApproveBillQuery.getApproveBillInfo reads: id,
 * auditor, creator (kept as the submitter) and the canadjust flag.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * 审批单概要：审批单 id、审批人与提交人
 */
public class ApproveBillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long auditorId;
    private Long submitterId;
    /**
     * Being primitive, it is false until set, whereas the Long ids start null.
     */
    private boolean canAdjust;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAuditorId() {
        return auditorId;
    }

    public void setAuditorId(Long auditorId) {
        this.auditorId = auditorId;
    }

    public Long getSubmitterId() {
        return submitterId;
    }

    public void setSubmitterId(Long submitterId) {
        this.submitterId = submitterId;
    }

    public boolean isCanAdjust() {
        return canAdjust;
    }

    public void setCanAdjust(boolean canAdjust) {
        this.canAdjust = canAdjust;
    }
}
