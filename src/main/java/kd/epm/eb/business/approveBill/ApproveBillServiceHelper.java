/*
 * Reads one flag from a stored approval bill.
 */
package kd.epm.eb.business.approveBill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审批单服务
 */
public class ApproveBillServiceHelper {

    private ApproveBillServiceHelper() {
    }

    /**
     * 审批单是否走工作流审批
     */
    public static boolean isWorkflowApprove(Long approveBillId) {
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "isworkflow",
                new QFilter[]{new QFilter("id", "=", approveBillId)});
        // A bill that cannot be found counts as not using workflow.
        return bill != null && bill.getBoolean("isworkflow");
    }
}
