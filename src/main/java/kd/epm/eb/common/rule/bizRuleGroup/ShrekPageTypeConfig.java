/*
 * Serializable value object, nested in RuleDefinedConfig, grouping one paging mode code and two
 * custom page counts.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

import java.io.Serializable;

/**
 * 规则执行的分页设置：分页方式、自定义分页数、自定义笛卡尔积分页数
 */
public class ShrekPageTypeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Integer with no range check; null means the mode was never set.
     */
    private Integer shrekPageType;
    /**
     * Setters accept any Integer, including zero, negatives or null, so any bound must be enforced
     * by the caller.
     */
    private Integer customShrekPage;
    private Integer customShrekCartPage;

    public Integer getShrekPageType() {
        return shrekPageType;
    }

    public void setShrekPageType(Integer shrekPageType) {
        this.shrekPageType = shrekPageType;
    }

    public Integer getCustomShrekPage() {
        return customShrekPage;
    }

    public void setCustomShrekPage(Integer customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public Integer getCustomShrekCartPage() {
        return customShrekCartPage;
    }

    public void setCustomShrekCartPage(Integer customShrekCartPage) {
        this.customShrekCartPage = customShrekCartPage;
    }
}
