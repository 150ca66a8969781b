/*
 * Serializable parameters for opening the rule matrix, built through setters that return this, so
 * calls can chain. The mode is held as a String, while OpenRulePojoTypeEnum defines NEW, EDIT and
 * COPY, so callers convert between the two.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 打开规则矩阵的参数：新增、编辑或复制，体系、业务模型、要打开的规则及是否只读。
 */
public class OpenRulePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain String, not OpenRulePojoTypeEnum, so a value outside the enum's names is not rejected
     * here.
     */
    private String typeString;
    private Long modelIdLong;
    private Long businessModelIdLong;
    /**
     * The setter keeps the caller's list reference, so later changes to that list show up here.
     */
    private List<Long> ruleIdLongList;
    /**
     * Boxed Boolean; null is possible and must be handled before unboxing.
     */
    private Boolean readonlyBoolean;

    public String getTypeString() {
        return typeString;
    }

    public OpenRulePojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public OpenRulePojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public OpenRulePojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    public List<Long> getRuleIdLongList() {
        return ruleIdLongList;
    }

    public OpenRulePojo setRuleIdLongList(List<Long> ruleIdLongList) {
        this.ruleIdLongList = ruleIdLongList;
        return this;
    }

    public Boolean getReadonlyBoolean() {
        return readonlyBoolean;
    }

    public OpenRulePojo setReadonlyBoolean(Boolean readonlyBoolean) {
        this.readonlyBoolean = readonlyBoolean;
        return this;
    }

    /** 只打开这一条规则 */
    public OpenRulePojo singleRuleIdLong(Long ruleIdLong) {
        // Replaces any earlier list with a new one of capacity 1, so a previous setRuleIdLongList
        // or singleRuleIdLong result is discarded rather than appended to; a null argument is
        // stored as one null element.
        this.ruleIdLongList = new ArrayList<>(1);
        this.ruleIdLongList.add(ruleIdLong);
        return this;
    }
}
