/*
 * Reads the removed-organization entries of many allocation records in one query and groups them
 * by record id.
 */
package kd.epm.eb.common.reportprocess.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分配记录（eb_templateorg）的组织范围中移除的组织（分录 deleteentity）
 */
public class SchemeRecordDeleteEntityHelper {

    private SchemeRecordDeleteEntityHelper() {
    }

    /** 分配记录 id 到其移除组织 id；没有移除组织的记录不在其中 */
    public static Map<Long, Set<Long>> queryDeleteEntityByRecordId(List<Object> recordIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (recordIds == null || recordIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "id,deleteentity.entity",
                new QFilter("id", "in", recordIds).toArray())) {
            // Querying an entry field returns one row per entry, and a row whose entry value is 0
            // adds nothing. For example, a record with ids 10 and 11 removed maps to {10, 11}, and
            // a record with none is left out.
            long entityId = row.getLong("deleteentity.entity");
            if (entityId != 0L) {
                result.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(8)).add(entityId);
            }
        }
        return result;
    }
}
