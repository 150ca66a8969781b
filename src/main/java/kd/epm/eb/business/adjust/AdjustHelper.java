package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 调整单辅助：调整单分录上的自定义维度。
 */
public class AdjustHelper {

    private AdjustHelper() {
    }

    /**
     * 业务模型的自定义维度（非系统维度），键为分录上的字段名（维度编码小写），按维度顺序。
     */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Dimension> customDims = new LinkedHashMap<>(8);
        for (Dimension dimension : modelCache.getDimensionListByBusModel(bizModelId)) {
            if (SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null) {
                customDims.put(dimension.getNumber().toLowerCase(), dimension);
            }
        }
        return customDims;
    }

    /**
     * 自定义维度中数据集也用到的那些。
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDims) {
        List<Dimension> datasetDims = ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId);
        Map<String, Dimension> result = new LinkedHashMap<>(customDims.size());
        customDims.forEach((key, dimension) -> {
            for (Dimension datasetDim : datasetDims) {
                if (datasetDim.getNumber().equals(dimension.getNumber())) {
                    result.put(key, dimension);
                }
            }
        });
        return result;
    }
}
