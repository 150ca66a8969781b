/*
 * Looks up report process rows (eb_reportprocess) that match a DataTracking record: the model
 * always, plus entity, period, version, data type and template when given. getReportProcessIds
 * returns the bare ids. getReportProcessIdsNew also restricts to a template list and, when a
 * process type is given, to processes quoted under that type in an enabled eb_reportprocessquote
 * row. Both build their filter in the private query method.
 */
package kd.epm.eb.common.sdk.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ReportProcessPojo;

/**
 * 报表查找：按追踪的体系、组织、期间、数据类型、版本和模板找报表流程（eb_reportprocess）。
 */
public class ReportSDKUtils {

    private static final ReportSDKUtils INSTANCE = new ReportSDKUtils();

    public static ReportSDKUtils get() {
        return INSTANCE;
    }

    /** 追踪的数据：体系、业务模型、任务列表或报表方案、期间、版本、数据类型、成员、模板及来源 */
    public static class DataTracking {
        public Long modelId;
        public Long busModelId;
        public Long taskListId;
        public Long rptSchemaId;
        public Long budgetPeriodId;
        public Long versionId;
        public Long dataTypeId;
        public Long reportProcessId;
        public Long templateId;
        public ProcessTypeEnum sourceType;
        public Map<String, String> member;
    }

    /** 符合追踪数据的报表流程id */
    public List<Long> getReportProcessIds(DataTracking dataTracking, IModelCacheHelper modelCache, ProcessTypeEnum processType) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : query(dataTracking, modelCache, processType, null)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 符合追踪数据、属于给定模板、由给定流程类型下达的报表流程 */
    public List<ReportProcessPojo> getReportProcessIdsNew(DataTracking dataTracking, IModelCacheHelper modelCache, ProcessTypeEnum processType,
                                                          List<Long> templateIds) {
        List<ReportProcessPojo> pojos = new ArrayList<>(16);
        // Ids of processes quoted for this model under the given type; it stays empty and is not
        // consulted when processType is null.
        Set<Long> typed = new HashSet<>(16);
        if (processType != null) {
            QueryServiceHelper.query("eb_reportprocessquote", "reportprocess", new QFilter("model", "=", dataTracking.modelId)
                    .and("processtype", "=", processType.getNumber()).and("enable", "=", true).toArray())
                    .forEach(quote -> typed.add(quote.getLong("reportprocess")));
        }
        // A null template list becomes an empty list, so unlike getReportProcessIds this path
        // always adds the template in-clause.
        for (DynamicObject row : query(dataTracking, modelCache, processType, templateIds == null ? new ArrayList<>(0) : templateIds)) {
            if (processType != null && !typed.contains(row.getLong("id"))) {
                continue;
            }
            ReportProcessPojo pojo = new ReportProcessPojo();
            pojo.setReportProcessIdLong(row.getLong("id"));
            // The same type number goes on every pojo, or null when no type filter was given.
            pojo.setReportProcessTypeString(processType == null ? null : processType.getNumber());
            pojos.add(pojo);
        }
        return pojos;
    }

    private static List<DynamicObject> query(DataTracking dataTracking, IModelCacheHelper modelCache, ProcessTypeEnum processType, List<Long> templateIds) {
        QFilter filter = new QFilter("model", "=", dataTracking.modelId);
        // The entity member number is read from the tracked member map under the Entity dimension
        // number. When the map, the number or the cached member is missing, no entity filter is
        // added.
        String entityNumber = dataTracking.member == null ? null : dataTracking.member.get(SysDimensionEnum.Entity.getNumber());
        Member entity = entityNumber == null ? null : modelCache.getMember(SysDimensionEnum.Entity.getNumber(), null, entityNumber);
        if (entity != null) {
            filter.and("entity", "=", entity.getId());
        }
        // Each pair is a process field and its tracked id, and a null id skips that pair. For
        // example, with only versionId set, the filter is model, version and the entity if found.
        Object[][] optional = {{"period", dataTracking.budgetPeriodId}, {"version", dataTracking.versionId},
                {"datatype", dataTracking.dataTypeId}, {"template", dataTracking.templateId}};
        for (Object[] condition : optional) {
            if (condition[1] != null) {
                filter.and((String) condition[0], "=", condition[1]);
            }
        }
        // Null means no template list at all. getReportProcessIds passes null;
        // getReportProcessIdsNew never does.
        if (templateIds != null) {
            filter.and("template", "in", templateIds);
        }
        return QueryServiceHelper.query("eb_reportprocess", "id", filter.toArray());
    }
}
