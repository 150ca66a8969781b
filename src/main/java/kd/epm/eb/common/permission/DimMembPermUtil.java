package kd.epm.eb.common.permission;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.ModelCacheContext;
import java.util.List;
import kd.epm.eb.common.cache.DimMembPermHelper;

/**
 * 维度成员数据权限的判断
 */
public class DimMembPermUtil {

    private DimMembPermUtil() {
    }

    /**
     * 维度受成员数据权限控制：体系中有该维度的权限记录
     */
    public static boolean needCheckDataPerm(String dimNumber, Long modelId) {
        return DimMembPermHelper.getViewControlDimensions(modelId).contains(dimNumber);
    }

    /** 可设为权限控制的维度：体系的各维度 */
    public static List<Dimension> getPermControlDim(Long modelId) {
        return ModelCacheContext.getOrCreate(modelId).getDimensionList();
    }
}
