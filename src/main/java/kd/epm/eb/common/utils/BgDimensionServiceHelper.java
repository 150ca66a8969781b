/*
 * Tells whether a dimension is user-defined by checking which member model it stores its members
 * in.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 维度服务辅助。
 */
public class BgDimensionServiceHelper {

    private static final String USER_DEFINED_MEMBER_TREE = "epm_userdefinedmembertree";

    private BgDimensionServiceHelper() {
    }

    /**
     * 是否自定义维度：成员存在自定义成员树中的维度。
     */
    public static boolean hasUserDefinedDimension(Dimension dimension) {
        // A null dimension gives false. Otherwise the result is true only when the member model
        // equals the constant exactly, with case mattering.
        return dimension != null && USER_DEFINED_MEMBER_TREE.equals(dimension.getMemberModel());
    }
}
