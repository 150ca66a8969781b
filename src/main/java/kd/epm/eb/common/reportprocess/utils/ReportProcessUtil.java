/*
 * Static lookups that tell whether a report process row exists, either by id or by its template,
 * organization, period, version and data type.
 */
package kd.epm.eb.common.reportprocess.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 报表流程的查找
 */
public class ReportProcessUtil {

    private ReportProcessUtil() {
    }

    /**
     * 报表流程存在（审批单中的报表看审批单上的状态，不在此判断）
     */
    public static boolean checkReportProcessStatus(Long reportProcessId, Long approveBillId) {
        // True only when the id is non-empty, no approval bill id is given and the row exists. The
        // checks run left to right, so an empty id or a present bill returns false without
        // touching the database.
        return IDUtils.isNotEmptyLong(reportProcessId) && IDUtils.isEmptyLong(approveBillId)
                && QueryServiceHelper.exists("eb_reportprocess", reportProcessId);
    }

    /**
     * 组织在该模板、期间、版本、数据类型下的报表流程 id；没有时为 null
     */
    public static Long checkVimReportProcessStatus(Long modelId, Long templateId, Long entityId, Object entityMember,
                                                   Long periodId, Long versionId, Long dataTypeId, Long viewId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_reportprocess", "id", new QFilter("model", "=", modelId)
                .and("template", "=", templateId).and("entity", "=", entityId).and("period", "=", periodId)
                .and("version", "=", versionId).and("datatype", "=", dataTypeId).toArray());
        return row == null ? null : row.getLong("id");
    }
}
