/*
 * Helps locate data in the multidimensional model. It finds the account member in a map from
 * dimension number to member number, and resolves the business model that owns a dataset, using
 * the account member's dataset when no dataset is given.
 */
package kd.epm.eb.common.utils.base;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 多维数据的取数辅助
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /** 维度成员组合中的科目成员 */
    public static Member getAccountMember(IModelCacheHelper modelCache, Map<String, String> dimensionAndMemberNumberMap) {
        String account = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        // A combination with no account key gives null without touching the cache.
        return account == null ? null : modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, account);
    }

    /** 数据集所属的业务模型；未给数据集时取组合中科目成员所在的数据集。 */
    public static Long getBusModelByDataSet(Long modelId, Map<String, String> dimensionAndMemberNumberMap, Long datasetId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Zero is treated like null, so a zero dataset id also falls back to the account member's
        // dataset.
        if (datasetId == null || datasetId == 0L) {
            Member account = getAccountMember(modelCache, dimensionAndMemberNumberMap);
            datasetId = account == null ? null : account.getDatasetId();
        }
        // Returns null when neither a dataset nor an account member is found.
        return datasetId == null ? null : modelCache.getBusModelByDataSet(datasetId);
    }
}
