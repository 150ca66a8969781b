/*
 * Serializable holder of the rule list's focus: the grouping mode, the selected dataset and
 * template ids, and that template's rule ids. It has only getters and setters, so every field
 * stays null until set.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.io.Serializable;
import java.util.List;

/**
 * 业务规则列表的焦点信息：当前分组方式、选中的数据集或分析模板及模板下的规则，存于页面缓存
 */
public class BizRuleGroupListContext implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private BizRuleGroupEnum bizRuleGroupEnum;
    private Long datasetIdLong;
    private Long templateIdLong;
    private List<Long> templateRuleIdLongList;

    public BizRuleGroupEnum getBizRuleGroupEnum() {
        return bizRuleGroupEnum;
    }

    public void setBizRuleGroupEnum(BizRuleGroupEnum bizRuleGroupEnum) {
        this.bizRuleGroupEnum = bizRuleGroupEnum;
    }

    public Long getDatasetIdLong() {
        return datasetIdLong;
    }

    public void setDatasetIdLong(Long datasetIdLong) {
        this.datasetIdLong = datasetIdLong;
    }

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public List<Long> getTemplateRuleIdLongList() {
        return templateRuleIdLongList;
    }

    public void setTemplateRuleIdLongList(List<Long> templateRuleIdLongList) {
        this.templateRuleIdLongList = templateRuleIdLongList;
    }
}
