/*
 * Collects the business model's custom dimensions from the model cache and uses them in three
 * places: filtering by dataset, building a number-to-name collection, and matching a balance
 * against a bill row. Every map is a LinkedHashMap, so the order the model cache returns survives.
 */
package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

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
            // A dimension counts as custom only when no system enum matches its number.
            if (SysDimensionEnum.getEnumByNumber(dimension.getNumber()) == null) {
                // The key is the number lower-cased, so "CostCenter" becomes "costcenter"; two
                // numbers that differ only in case would share one key, and the later one would
                // win.
                customDims.put(dimension.getNumber().toLowerCase(), dimension);
            }
        }
        return customDims;
    }

    /**
     * 自定义维度中数据集也用到的那些。
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDims) {
        // Keeps the custom dimensions whose number also appears in the dataset, in customDims
        // order and with its keys; each custom dimension scans the dataset list once.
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

    /** 调整单种类的数据服务 */
    public static IAdjustBillService getInstance(AdjustBillEnum billEnum) {
        // Every call builds a new OverallAdjustBillService.
        return new OverallAdjustBillService();
    }

    /** 业务模型的自定义维度：编码 → 名称 */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection dims = new DynamicInfoCollection();
        // This collection is keyed by the original dimension number, not by the lower-cased field
        // key.
        getCustomDimsByBizModel(modelId, bizModelId).values().forEach(dimension -> dims.put(dimension.getNumber(), dimension.getName()));
        return dims;
    }

    /**
     * 余额与调整单行是否同一成员组合：行的各维成员与余额在该维的成员相同；按新的控制维度映射比对时，余额中没有的自定义维度不比对
     */
    public static boolean isDimMemberSame(IBudgetBalance balance, CompareDataPojo row, DynamicInfoCollection customDims, boolean isNewAdjustMapping) {
        // A row with no members matches any balance and returns true.
        for (Map.Entry<String, String> entry : row.getMembers().entrySet()) {
            Member member = balance.getMember(true, entry.getKey());
            // The balance's missing member is ignored only when all three hold: no member, new
            // mapping, and a custom dimension; any other missing member fails the match.
            if (member == null && isNewAdjustMapping && customDims.containsKey(entry.getKey())) {
                continue;
            }
            // Members are compared by number with case-sensitive equals.
            if (member == null || !entry.getValue().equals(member.getNumber())) {
                return false;
            }
        }
        return true;
    }
}
