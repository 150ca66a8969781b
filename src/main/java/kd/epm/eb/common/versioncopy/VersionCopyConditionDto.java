/*
 * Serializable carrier for one dimension condition of a version copy, with plain getters and
 * setters and no validation of the dimension, type or view.
 */
package kd.epm.eb.common.versioncopy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 版本复制的一个维度条件：维度、条件类型（CopyConditionTypeEnum 的编码）、视图与成员条件。
 * variation 为 true 时是差异维度上逐个指定的单个成员。
 */
public class VersionCopyConditionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private Long dimId;
    /**
     * Holds the CopyConditionTypeEnum code, for example "s" for a source condition, rather than
     * the enum constant.
     */
    private String type;
    private Long viewId;
    private boolean variation;
    /**
     * Starts as an empty list, so getConditions returns non-null unless setConditions(null) is
     * called; the setter keeps the given list itself, so later changes to that list show here.
     */
    private List<MemberCondition> conditions = new ArrayList<>(16);

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isVariation() {
        return variation;
    }

    public void setVariation(boolean variation) {
        this.variation = variation;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<MemberCondition> conditions) {
        this.conditions = conditions;
    }
}
