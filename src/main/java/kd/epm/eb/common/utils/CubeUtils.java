/*
 * Validates that business models and data sets belong to a model, and that a business model lists
 * each dimension once. It also keeps per-model cube version counters in process memory. Validation
 * methods are reached through the shared instance and report failures as KDBizException with
 * localized text.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 立方（业务模型）的校验
 */
public class CubeUtils {

    /**
     * Stateless shared instance; the version map below is static and shared regardless of
     * instance.
     */
    private static final CubeUtils INSTANCE = new CubeUtils();

    public static CubeUtils get() {
        return INSTANCE;
    }

    /**
     * 业务模型须属于体系，且每个维度只出现一次
     */
    public void checkBusModel(Long modelId, Long bizModelId) {
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        // A missing business model and one from another model raise the same error.
        if (bizModel == null || bizModel.getLong("model") != modelId) {
            throw new KDBizException(ResManager.loadKDString("业务模型不属于当前体系。", "CubeUtils_0", "epm-eb-formplugin"));
        }
        Set<Long> dims = new HashSet<>(16);
        for (DynamicObject row : bizModel.getDynamicObjectCollection("viewentry")) {
            // Set.add returns false on the second sighting of a dimension id, so the first
            // repeated dimension in viewentry order stops the check.
            if (!dims.add(row.getLong("dimension"))) {
                throw new KDBizException(ResManager.loadKDString("业务模型中的维度重复。", "CubeUtils_1", "epm-eb-formplugin"));
            }
        }
    }

    /** 体系立方的版本，数据变动后加一 */
    private static final Map<Long, Long> CUBE_VERSIONS = new ConcurrentHashMap<>();

    public static long updateCubeVersion(Long modelId) {
        // Atomic per model: the first call for a model returns 1, and each later call returns one
        // more. Counters live only in this process's memory and start again from empty.
        return CUBE_VERSIONS.merge(modelId, 1L, Long::sum);
    }

    /**
     * 数据集须属于体系
     */
    public void checkDataset(Long modelId, long datasetId) {
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        // A dataset id that does not exist is reported the same way as one from another model.
        if (dataset == null || dataset.getLong("model") != modelId) {
            throw new KDBizException(ResManager.loadKDString("数据集不属于当前体系。", "CubeUtils_2", "epm-eb-formplugin"));
        }
    }

    /**
     * 组织维的集中管控缓存。本程序每次从存储中读取，不留缓存，清除时无事可做
     */
    public static void clearCentralizedCache(Long modelId, Long entityDimensionId) {
    }
}
