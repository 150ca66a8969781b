/*
 * A map from a dimension key to a set of available members. The key is the dimension number alone
 * when IDUtils reports no view id, otherwise the dimension number, then "_", then the view id.
 */
package kd.epm.eb.formplugin.report.batchexport.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import kd.epm.eb.common.utils.IDUtils;

/**
 * 可用维度成员信息
 *  <维度+视图编码，维度成员集合>
 * 关键要素：
 * 1. key - 维度编码+视图编码，若维度不存在视图（无视图），则key为维度编码
 */

public class PageDimAvailableMemberInfo<T> extends HashMap<String, Set<T>> implements Serializable {

    private static final long serialVersionUID = 1L;

    public void appendAvailableMember(String dimNum, Long viewId, Set<T> members) {
        if (IDUtils.isNull(viewId)) {
            this.put(dimNum, members);
        } else {
            this.put(dimNum + "_" + viewId, members);
        }
    }

    /**
     * A plain dimension-number entry wins over a dimension_view entry. A missing key returns an
     * immutable empty set, not null.
     */
    public Set<T> getAvailableMembers(String dimNum, Long viewId) {
        if (this.containsKey(dimNum)) {
            return this.get(dimNum);
        } else if (this.containsKey(dimNum + "_" + viewId)) {
            return this.get(dimNum + "_" + viewId);
        }
        return Collections.emptySet();
    }


}
