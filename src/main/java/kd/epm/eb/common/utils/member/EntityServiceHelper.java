/*
 * Resolves which organization members the current user may read for a business model, using the
 * model cache's view of the Entity dimension.
 */
package kd.epm.eb.common.utils.member;

import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 组织维度成员的查询
 */
public class EntityServiceHelper {

    private EntityServiceHelper() {
    }

    /**
     * 当前用户在业务模型下可读的合并组织（抵销分录的 cslorg）id；体系管理员或组织不受权限控制时为 null，即不限
     */
    public static Set<Long> getOffsetEntityId(IModelCacheHelper modelCache, Long busModelId) {
        Long modelId = modelCache.getModelobj().getId();
        if (MemberPermHelper.isModelManager(modelId)) {
            // Null means no restriction rather than no access, so callers must test for null
            // before filtering by the returned ids.
            return null;
        }
        return DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, busModelId,
                modelCache.getViewByBusModelAndDimNumber(busModelId, SysDimensionEnum.Entity.getNumber()), false);
    }
}
