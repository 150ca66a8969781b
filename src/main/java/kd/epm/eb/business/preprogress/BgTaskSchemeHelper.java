/*
 * Collects a model's task packages and scheme assignments as uniform rows for task monitoring.
 * getTaskSchemeList queries both entities with the same filter and turns each record into a map
 * through row, whose unique_key joins five ids. Getters such as getBudgetPeriod split that key
 * back apart. getCanSelectPeriods gathers the periods from all rows, and getMembers turns period
 * ids into sorted cache members.
 */
package kd.epm.eb.business.preprogress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 编制任务与方案：体系下的任务包（eb_tasklist）与报表方案分配（eb_schemeassign），供任务监控选择。
 * 每条记录的 unique_key 由业务模型、组织视图、数据类型、版本、预算期间的 id 组成，这五项相同的任务或方案可以一起监控。
 */
public class BgTaskSchemeHelper {
    private static final String TASK = "eb_tasklist";
    private static final String SCHEME = "eb_schemeassign";
    private static final String KEY_SEPARATOR = "_";
    /**
     * Positions of the ids inside unique_key, in the order row joins them.
     */
    private static final int BIZ_MODEL = 0;
    private static final int ORG_VIEW = 1;
    private static final int DATA_TYPE = 2;
    private static final int VERSION = 3;
    private static final int BUDGET_PERIOD = 4;

    private BgTaskSchemeHelper() {
    }

    /**
     * 体系下的任务包与方案分配，期间不为空时只取这些预算期间的；任务包按序号在前，方案分配在后
     */
    public static List<Map<String, Object>> getTaskSchemeList(Long modelId, Set<Long> periodIds) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        // Fields that row reads from both entities. The business model and org view fields differ
        // between the entities, so each query adds its own.
        String common = "id,name,year,year.name,datatype,datatype.name,version,version.name";
        for (DynamicObject task : QueryServiceHelper.query(TASK, common + ",bizmodel,orgview,orgview.name,tpseq",
                filter(modelId, periodIds), "tpseq,id")) {
            list.add(row(task, TASK, task.getLong("bizmodel"), task.getLong("orgview"), task.getString("orgview.name"),
                    task.getInt("tpseq")));
        }
        // Scheme assignments take their business model from bizrange and their org view from the
        // assigned scheme, and they get tpseq 0.
        for (DynamicObject assign : QueryServiceHelper.query(SCHEME, common + ",bizrange,scheme.orgview,scheme.orgview.name",
                filter(modelId, periodIds), "id")) {
            list.add(row(assign, SCHEME, assign.getLong("bizrange"), assign.getLong("scheme.orgview"),
                    assign.getString("scheme.orgview.name"), 0));
        }
        return list;
    }

    /** 体系下有任务包或方案分配的预算期间 */
    public static Set<Long> getCanSelectPeriods(Long modelId) {
        Set<Long> periodIds = new HashSet<>(16);
        // Passing null drops the period filter, so every row of the model contributes its period;
        // duplicates collapse in the set.
        for (Map<String, Object> taskScheme : getTaskSchemeList(modelId, null)) {
            periodIds.add(getBudgetPeriod(taskScheme.get("unique_key")));
        }
        return periodIds;
    }

    /** 预算期间成员，上级在前（按层级，再按序号） */
    public static List<Member> getMembers(Set<Long> periodIds, IModelCacheHelper modelCache) {
        List<Member> members = new ArrayList<>(periodIds.size());
        for (Long periodId : periodIds) {
            // Periods missing from the model cache are skipped rather than returned as null.
            Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodId);
            if (member != null) {
                members.add(member);
            }
        }
        // Example: a level 1 member with seq 5 comes before a level 2 member with seq 1, and
        // members of equal level are ordered by seq.
        members.sort(Comparator.comparingInt(Member::getLevel).thenComparingInt(Member::getSeq));
        return members;
    }

    public static Long getBizModel(Object uniqueKey) {
        return part(uniqueKey, BIZ_MODEL);
    }

    public static Long getOrgView(Object uniqueKey) {
        return part(uniqueKey, ORG_VIEW);
    }

    public static Long getDataType(Object uniqueKey) {
        return part(uniqueKey, DATA_TYPE);
    }

    public static Long getVersion(Object uniqueKey) {
        return part(uniqueKey, VERSION);
    }

    public static Long getBudgetPeriod(Object uniqueKey) {
        return part(uniqueKey, BUDGET_PERIOD);
    }

    private static QFilter[] filter(Long modelId, Set<Long> periodIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Only null skips the period condition; an empty set is still passed to the in filter.
        if (periodIds != null) {
            filter.and("year", "in", periodIds);
        }
        return filter.toArray();
    }

    private static Map<String, Object> row(DynamicObject source, String type, long bizModelId, long orgViewId,
                                           String orgViewName, int seq) {
        Map<String, Object> row = new LinkedHashMap<>(16);
        row.put("id", source.getLong("id"));
        row.put("task_name", source.getString("name"));
        row.put("tasktype", type);
        row.put("orgview", orgViewName);
        row.put("datatype", source.getString("datatype.name"));
        row.put("version", source.getString("version.name"));
        row.put("budgetperiod", source.getString("year.name"));
        // Example: business model 10, org view 20, data type 30, version 40 and period 50 give
        // "10_20_30_40_50", and getBudgetPeriod returns 50 from it.
        row.put("unique_key", String.join(KEY_SEPARATOR, String.valueOf(bizModelId), String.valueOf(orgViewId),
                source.getString("datatype"), source.getString("version"), source.getString("year")));
        row.put("tpseq", seq);
        return row;
    }

    private static Long part(Object uniqueKey, int index) {
        if (uniqueKey == null) {
            return 0L;
        }
        // A null key gives 0. A key with fewer than index + 1 parts also gives 0, for example
        // "10_20" read for the version.
        String[] parts = uniqueKey.toString().split(KEY_SEPARATOR);
        return index < parts.length ? IDUtils.toLong(parts[index]) : 0L;
    }
}
