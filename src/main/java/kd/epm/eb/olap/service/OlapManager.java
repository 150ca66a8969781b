/*
 * Checks, before a cube query, that every dimension of the cube has requested members.
 */
package kd.epm.eb.olap.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 多维库查询前的校验。
 */
public class OlapManager {

    private static final OlapManager INSTANCE = new OlapManager();

    private OlapManager() {
    }

    public static OlapManager getInstance() {
        return INSTANCE;
    }

    /**
     * 查询条件有误时为真：有维度没有给出成员（缺少或为空集合），这样的查询取不到任何单元格。
     */
    public boolean checkDimensionNoError(List<Dimension> dimensions, Map<String, Set<String>> memberInfo) {
        // Returns true as soon as one dimension has no entry or an empty set in memberInfo, which
        // is keyed by dimension number; an empty dimension list gives false.
        for (Dimension dimension : dimensions) {
            Set<String> members = memberInfo.get(dimension.getNumber());
            if (members == null || members.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
