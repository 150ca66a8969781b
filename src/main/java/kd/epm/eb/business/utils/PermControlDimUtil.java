/*
 * Looks up the dimensions whose members are permission-controlled for a model by delegating to
 * DimMembPermUtil with the model id unchanged.
 */
package kd.epm.eb.business.utils;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;

/**
 * 受成员权限控制的维度
 */
public class PermControlDimUtil {

    private PermControlDimUtil() {
    }

    public static List<Dimension> getPermControlDim(Long modelId) {
        return DimMembPermUtil.getPermControlDim(modelId);
    }
}
