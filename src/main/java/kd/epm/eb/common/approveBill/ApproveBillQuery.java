/*
 * Reads approval bill rows and report process rows through single-row queries and shapes them for
 * callers, using one shared instance that holds no state. The status lookup prefers the status
 * recorded on the bill entry for the report process and falls back to the process's own status.
 * The integer form of the status is built on the string form.
 */
package kd.epm.eb.common.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 审批单查询
 */
public class ApproveBillQuery {
    private static final ApproveBillQuery instance = new ApproveBillQuery();

    public static ApproveBillQuery getInstance() {
        return instance;
    }

    /**
     * 报表流程的状态；在审批单中时取审批单上该报表的状态
     */
    public String getProcessStatusStr(Long reportProcessId, Long approveBillId) {
        if (IDUtils.isNotEmptyLong(approveBillId)) {
            // Both filters must match, so a bill that does not contain this report process yields
            // no row, and the code falls through to the process record.
            DynamicObject row = QueryServiceHelper.queryOne("eb_approvebill", "entryentity.rptstatus",
                    new QFilter[]{new QFilter("id", "=", approveBillId), new QFilter("entryentity.reportprocess", "=", reportProcessId)});
            // A found entry with a null status also falls through, so the bill overrides the
            // process only when it actually holds a status.
            if (row != null && row.getString("entryentity.rptstatus") != null) {
                return row.getString("entryentity.rptstatus");
            }
        }
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                new QFilter[]{new QFilter("id", "=", reportProcessId)});
        // Returns null when the process id matches no row.
        return process == null ? null : process.getString("status");
    }

    public ApproveBillInfo getApproveBillInfo(Long approveBillId) {
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "id, auditor, creator, canadjust",
                new QFilter[]{new QFilter("id", "=", approveBillId)});
        if (bill == null) {
            return null;
        }
        // The bill's creator is recorded as the submitter, and canadjust becomes canAdjust.
        ApproveBillInfo info = new ApproveBillInfo();
        info.setId(bill.getLong("id"));
        info.setAuditorId(bill.getLong("auditor"));
        info.setSubmitterId(bill.getLong("creator"));
        info.setCanAdjust(bill.getBoolean("canadjust"));
        return info;
    }

    /**
     * 报表流程状态的数值；没有状态时为 -1
     */
    public int getProcessStatus(Long reportProcessId, Long approveBillId) {
        String status = getProcessStatusStr(reportProcessId, approveBillId);
        // Status "3" gives 3, and null or "" gives -1. A non-numeric string makes Integer.parseInt
        // throw NumberFormatException.
        return status == null || status.isEmpty() ? -1 : Integer.parseInt(status);
    }

    public int getProcessStatus(Long reportProcessId) {
        // Passes no bill id, for callers that only have the report process.
        return getProcessStatus(reportProcessId, null);
    }
}
