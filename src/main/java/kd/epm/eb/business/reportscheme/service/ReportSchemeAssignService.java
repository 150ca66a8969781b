/*
 * Reads and maintains scheme assignment records and the report process instances they produce.
 * Both cancel and reassign expand a scheme's template-to-organization assignments into concrete
 * entity ids under the scheme's org view. They then match eb_reportprocess rows by model,
 * template, period, data type and version. Cancel deletes the matched rows and the assignment
 * records. Reassign creates the missing rows as unprepared and stamps a new assign time on the
 * assignment.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;

/**
 * 方案的下达记录（eb_schemeassign：方案、预算期间、数据类型、版本、下达时间、默认下达、变量值）
 */
public class ReportSchemeAssignService {
    private static final ReportSchemeAssignService INSTANCE = new ReportSchemeAssignService();
    private static final String ASSIGN = "eb_schemeassign";
    private static final String PROCESS = "eb_reportprocess";

    public static ReportSchemeAssignService getInstance() {
        return INSTANCE;
    }

    /** 方案的下达记录 */
    public DynamicObjectCollection queryRecordByScheme(List<Long> schemeIds) {
        // Returns plain query rows with only these fields, not objects loaded for saving.
        return QueryServiceHelper.query(ASSIGN, "id,scheme,year,datatype,version", new QFilter("scheme", "in", schemeIds).toArray());
    }

    /** 体系中这些方案的下达记录 */
    public DynamicObject[] queryRecordByModel(Long modelId, Set<Long> schemeIds) {
        // Loads full objects with every field, so the caller can change and save them.
        return BusinessDataServiceHelper.load(ASSIGN, "*", new QFilter("model", "=", modelId).and("scheme", "in", schemeIds).toArray());
    }

    public DynamicObject[] queryRecordByQFilters(List<QFilter> filters) {
        return BusinessDataServiceHelper.load(ASSIGN, "*", filters.toArray(new QFilter[0]));
    }

    /**
     * 取消下达：删除下达记录生成的报表（方案分配的模板与组织在其预算期间、数据类型、版本下的报表实例）与下达记录
     */
    public void cancelAssign(Long modelId, List<DynamicObject> assignRows, List<Long> assignIds) {
        for (DynamicObject row : assignRows) {
            // The scheme is read from rptscheme2 here, unlike reAssign which reads scheme, so each
            // row passed in must carry rptscheme2 with its id and orgview.
            DynamicObject scheme = row.getDynamicObject("rptscheme2");
            for (Map.Entry<Long, Set<Long>> entry : getTemplateEntities(modelId, scheme.getLong("id"), scheme.getLong("orgview.id")).entrySet()) {
                // One delete per template, limited to the entities that the scheme's current
                // assignment gives that template.
                DeleteServiceHelper.delete(PROCESS, processFilter(modelId, row, entry.getKey())
                        .and("entity", "in", entry.getValue()).toArray());
            }
        }
        // Assignment records are deleted by assignIds alone, independent of assignRows; process
        // rows are deleted only for the rows that were passed.
        DeleteServiceHelper.delete(ASSIGN, new QFilter("id", "in", assignIds).toArray());
    }

    /**
     * 重新下达：按方案当前的分配，为下达记录补齐还没有的报表实例（未编制），并更新下达时间
     */
    public void reAssign(Long modelId, Set<Long> assignIds) {
        // assigntime is loaded so that it can be updated and saved with the assignment.
        DynamicObject[] assigns = BusinessDataServiceHelper.load(ASSIGN, "id,scheme,year,datatype,version,assigntime",
                new QFilter("id", "in", assignIds).toArray());
        List<DynamicObject> processes = new ArrayList<>(16);
        for (DynamicObject assign : assigns) {
            DynamicObject scheme = assign.getDynamicObject("scheme");
            long orgViewId = scheme.getLong("orgview.id");
            for (Map.Entry<Long, Set<Long>> entry : getTemplateEntities(modelId, scheme.getLong("id"), orgViewId).entrySet()) {
                Set<Long> entityIds = entry.getValue();
                for (DynamicObject process : QueryServiceHelper.query(PROCESS, "entity", processFilter(modelId, assign, entry.getKey())
                        .and("entity", "in", entityIds).toArray())) {
                    // Entities that already have a process row are removed from the set, so only
                    // missing ones are created; for example, if entities {1,2,3} are assigned and
                    // rows exist for 1 and 3, only entity 2 gets a new row.
                    entityIds.remove(process.getLong("entity"));
                }
                for (Long entityId : entityIds) {
                    DynamicObject process = BusinessDataServiceHelper.newDynamicObject(PROCESS);
                    process.set("model", modelId);
                    process.set("template", entry.getKey());
                    process.set("entity", entityId);
                    // Each new row records the scheme's org view as its entity view, the same view
                    // used to expand the organizations.
                    process.set("entityview", orgViewId);
                    process.set("period", assign.getLong("year.id"));
                    process.set("datatype", assign.getLong("datatype.id"));
                    process.set("version", assign.getLong("version.id"));
                    process.set("status", BgTaskStateEnum.UNPREPARED.getNumber());
                    processes.add(process);
                }
            }
            // The assign time is refreshed even when no new process row was needed.
            assign.set("assigntime", TimeServiceHelper.now());
        }
        // All new process rows are saved in one batch after the loop, then the assignments are
        // saved in a second batch.
        SaveServiceHelper.save(processes.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(assigns);
    }

    /** 下达记录（year、datatype、version）的某模板的报表实例 */
    private static QFilter processFilter(Long modelId, DynamicObject assign, Long templateId) {
        // The process period field is matched against the assignment's year, and data type and
        // version are matched by the same-named fields.
        return new QFilter("model", "=", modelId).and("template", "=", templateId)
                .and("period", "=", assign.getLong("year.id"))
                .and("datatype", "=", assign.getLong("datatype.id"))
                .and("version", "=", assign.getLong("version.id"));
    }

    /** 方案分配给组织的模板：模板 → 按组织范围在方案的组织视图下展开、扣除移除组织后的组织 */
    private static Map<Long, Set<Long>> getTemplateEntities(Long modelId, Long schemeId, Long orgViewId) {
        // The LinkedHashMap keeps templates in the order their first assignment record appears.
        Map<Long, Set<Long>> result = new LinkedHashMap<>(16);
        // Assignment records are read through the cache, by scheme.
        for (DynamicObject record : BusinessDataServiceHelper.loadFromCache("eb_templateorg",
                new QFilter("scheme", "=", schemeId).toArray()).values()) {
            DynamicObject template = record.getDynamicObject("template");
            DynamicObject org = record.getDynamicObject("org");
            // Records missing a template or an organization are skipped.
            if (template == null || org == null) {
                continue;
            }
            Set<Long> entityIds = MemberHelper.getEntityIdSetByView(ModelCacheContext.getOrCreate(modelId), orgViewId,
                    org.getLong("id"), record.getInt("orgrange"));
            // Entities listed as removed on this record are taken out of this record's expanded
            // set only.
            record.getDynamicObjectCollection("deleteentity").forEach(x -> entityIds.remove(x.getLong("entity.id")));
            // Records for the same template merge into one set; for example, org A expanding to
            // {1,2} and org B to {2,3} gives {1,2,3}, and removing 2 on A's record does not drop
            // it while B still covers it.
            result.computeIfAbsent(template.getLong("id"), k -> new HashSet<>(16)).addAll(entityIds);
        }
        return result;
    }
}
