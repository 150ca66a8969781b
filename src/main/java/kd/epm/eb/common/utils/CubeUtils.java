package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 立方（业务模型）的校验
 */
public class CubeUtils {

    private static final CubeUtils INSTANCE = new CubeUtils();

    public static CubeUtils get() {
        return INSTANCE;
    }

    /**
     * 业务模型须属于体系，且每个维度只出现一次
     */
    public void checkBusModel(Long modelId, Long bizModelId) {
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        if (bizModel == null || bizModel.getLong("model") != modelId) {
            throw new KDBizException(ResManager.loadKDString("业务模型不属于当前体系。", "CubeUtils_0", "epm-eb-formplugin"));
        }
        Set<Long> dims = new HashSet<>(16);
        for (DynamicObject row : bizModel.getDynamicObjectCollection("viewentry")) {
            if (!dims.add(row.getLong("dimension"))) {
                throw new KDBizException(ResManager.loadKDString("业务模型中的维度重复。", "CubeUtils_1", "epm-eb-formplugin"));
            }
        }
    }
}
