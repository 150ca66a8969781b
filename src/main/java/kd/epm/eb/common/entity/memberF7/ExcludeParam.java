/*
 * Serializable holder for the list of exclude items passed to member selection.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 成员选择时排除的项
 */
public class ExcludeParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so items can be added through the getter without a null check
     * unless a null list is set.
     */
    private List<ExcludeItemParam> excludeItemParamList = new ArrayList<>();

    public List<ExcludeItemParam> getExcludeItemParamList() {
        return excludeItemParamList;
    }

    /**
     * Stores the given list itself and returns this for chaining.
     */
    public ExcludeParam setExcludeItemParamList(List<ExcludeItemParam> excludeItemParamList) {
        this.excludeItemParamList = excludeItemParamList;
        return this;
    }
}
