/*
 * Supplies the organization view used when a task package has none.
 */
package kd.epm.eb.business.task.service;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 任务包的下达
 */
public class BgTaskDeployListService {
    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    /** 任务包没有组织视图时用的视图：业务模型下组织维度的默认视图 */
    public Long getDefaultViewId(Long modelId, Long bizModelId, Long taskListId) {
        // Looks up the view the model cache maps to the business model and the entity dimension;
        // taskListId takes no part in the lookup.
        return ModelCacheContext.getOrCreate(modelId).getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
    }
}
