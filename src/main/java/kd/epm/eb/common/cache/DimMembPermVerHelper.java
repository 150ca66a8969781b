/*
 * Keeps a version counter for each dimension and raises it whenever the dimension's permission
 * setup or its members change. The batch method loads the existing counters, creates missing ones,
 * raises each by one and saves them together. The member-change method reuses the batch method for
 * a single dimension.
 */
package kd.epm.eb.common.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维度成员权限的版本（eb_dimmembpermver：model、dimension、version）：维度的权限设置变化后版本加一，按版本缓存的权限随之失效
 */
public class DimMembPermVerHelper {

    private static final String ENTITY = "eb_dimmembpermver";

    private DimMembPermVerHelper() {
    }

    /** 各维度的版本加一；wholeDimension 为 true 时是维度整体的权限控制变化 */
    public static void updateVer4BatDimension(List<Long> dimIds, Long modelId, boolean wholeDimension) {
        Map<Long, DynamicObject> versions = new HashMap<>(dimIds.size());
        // Existing rows are keyed by dimension id.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "model,dimension,version",
                new QFilter("model", "=", modelId).and("dimension", "in", dimIds).toArray())) {
            versions.put(row.getLong("dimension"), row);
        }
        for (Long dimId : dimIds) {
            // A missing row starts at 0, so its first bump stores 1.
            DynamicObject row = versions.computeIfAbsent(dimId, id -> {
                DynamicObject created = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                created.set("model", modelId);
                created.set("dimension", id);
                created.set("version", 0L);
                return created;
            });
            // A dimension listed twice is bumped twice, since both passes hit the same row.
            row.set("version", row.getLong("version") + 1);
        }
        // New and existing rows are saved in one call.
        SaveServiceHelper.save(versions.values().toArray(new DynamicObject[0]));
    }

    /** 维度的成员变动后，其版本加一；reason 记下变动的来由 */
    public static void updateVer4MembChanged(List<Long> memberIds, Long modelId, Long dimId, String reason) {
        // Only this dimension's version moves, and it moves by one.
        updateVer4BatDimension(Collections.singletonList(dimId), modelId, false);
    }
}
