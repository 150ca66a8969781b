/*
 * Repairs report-process statuses so they match their approval bills. fixReportProcessStatus keeps
 * only the requested bills that pass getFixApproveBillFilter and loads each one in full. For each
 * bill it finds report processes with the same model, period, version and data type, a template
 * listed in the bill entries, and an org in the range derived from the submitting org within the
 * bill's org view. updateReportProcessStatus decides and applies each process's new status.
 * Changed processes take their submitter, submit date, submit org and bill id from the bill, and
 * all are saved in one batch.
 */
package kd.epm.eb.formplugin.reportprocessfix;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.CollectionUtils;

public class ReportProcessStatusFixHelper {
    public static boolean fixReportProcessStatus(Set<Long> approveBillIds) {
        // Queries only ids so that bills failing the eligibility filter drop out before the full
        // load.
        final DynamicObjectCollection approveBillList = QueryServiceHelper.query("eb_approvebill", "id",
                new QFilter("id", "in", approveBillIds.toArray())
                .and(getFixApproveBillFilter()).toArray());
        if (CollectionUtils.isEmpty(approveBillList)) {
            // No eligible bill means nothing is loaded or saved.
            return false;
        }

        //审批单
        Set<Long> billIds = approveBillList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        // A full load is needed for the entry collection and the referenced dimension ids.
        DynamicObject[] approveBills = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType("eb_approvebill"));
        if (approveBills != null && approveBills.length > 0) {
            // Collects changed processes across all bills so that a single save call is made at
            // the end.
            List<DynamicObject> updateList = new ArrayList(10);
            for (DynamicObject approveBill : approveBills) {
                //审批单信息
                Long approveBillId = approveBill.getLong("id");
                Long modelId = approveBill.getLong("modelid.id");
                Long submitOrgId = approveBill.getLong("eborgid.id");
                Long periodId = approveBill.getLong("dim_period.id");
                Long versionId = approveBill.getLong("dim_version.id");
                Long dataTypeId = approveBill.getLong("dim_datatype.id");
                Long orgViewId = approveBill.getLong("orgviewid.id");
                String billStatus = approveBill.getString("billstatus");
                Long creator = approveBill.getLong("createrid.id");
                Date createDate = approveBill.getDate("createdate");
                //审批单涉及的组织范围
                Set<Long> orgIds = MemberHelper.getEntityIdSetByView(ModelCacheContext.getOrCreate(modelId),
                        orgViewId, submitOrgId, RangeEnum.VALUE_50.getValue());
                //审批单涉及的模板
                DynamicObjectCollection entryEntity = approveBill.getDynamicObjectCollection("entryentity");
                Set<Long> templateIds = new HashSet(16);
                for (DynamicObject entry : entryEntity) {
                    Long tempId = entry.getLong("tempid.id");
                    templateIds.add(tempId);
                }
                //查询报表实例
                DynamicObject[] reportProcesses = BusinessDataServiceHelper.load(
                        "eb_reportprocess",
                        "id,status,submituser,submitdate,submitentity,modifydate,approvebill",
                        new QFilter("model", "=", modelId)
                                .and("entity", "in", orgIds)
                                .and("period", "=", periodId)
                                .and("version", "=", versionId)
                                .and("datatype", "=", dataTypeId)
                                .and("template", "in", templateIds)
                                .toArray());
                for (DynamicObject reportProcess : reportProcesses) {
                    // When this returns true, the status has already been changed on the in-memory
                    // object.
                    boolean update = updateReportProcessStatus(billStatus, reportProcess);
                    if (update) {
                        // Submit details are overwritten only on processes whose status changed;
                        // the others keep their stored values.
                        reportProcess.set("submituser", creator);
                        reportProcess.set("submitdate", createDate);
                        reportProcess.set("submitentity", submitOrgId);
                        reportProcess.set("approvebill", approveBillId);
                        updateList.add(reportProcess);
                    }
                }
            }
            //更新报表实例
            if (CollectionUtils.isNotEmpty(updateList)) {
                // Returns true only when at least one process was changed and saved.
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                return true;
            }
        }
        return false;
    }

    public static QFilter getFixApproveBillFilter() {
        // Excludes bill statuses "A" and "F" and keeps only the Normal split bill type. The form
        // plugin uses the same filter for the F7 picker.
        return new QFilter("billstatus", "!=", "A")
                .and("billstatus", "!=", "F")
                .and("splitbilltype", "=", CentralBillType.Normal.getNumber());
    }

    /**
     * Maps bill status B, C and E to UNDERWAY, INCOMPLETE and COMPLETED, and sets the process
     * status only if it differs. For example, a bill in "E" with an underway process sets
     * COMPLETED and returns true, while an already completed process returns false. Any other bill
     * status leaves the process unchanged and returns false.
     */
    public static boolean updateReportProcessStatus(String billStatus, DynamicObject reportProcess) {
        BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(reportProcess.getString("status"));
        boolean update = false;
        switch (billStatus) {
            //正在执行
            case "B":
                if (BgTaskStateEnum.UNDERWAY != status) {
                    reportProcess.set("status", BgTaskStateEnum.UNDERWAY.getNumber());
                    update = true;
                }
                break;
            //未执行完毕
            case "C":
                if (BgTaskStateEnum.INCOMPLETE != status) {
                    reportProcess.set("status", BgTaskStateEnum.INCOMPLETE.getNumber());
                    update = true;
                }
                break;
            //已执行完毕
            case "E":
                if (BgTaskStateEnum.COMPLETED != status) {
                    reportProcess.set("status", BgTaskStateEnum.COMPLETED.getNumber());
                    update = true;
                }
                break;
            default:
        }
        return update;
    }
}
