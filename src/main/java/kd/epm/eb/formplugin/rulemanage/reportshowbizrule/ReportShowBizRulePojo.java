/*
 * Plain serializable holder with getters and setters and no logic. The setter stores the given
 * list reference, so later changes to that list show through.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

/**
 * 业务规则展示的页面状态：是否从报表打开、规则钻取路径及当前成员键。
 */
public class ReportShowBizRulePojo implements Serializable {

    /**
     * A fixed version id keeps already serialized instances readable after compatible class
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null stays distinct from false.
     */
    private Boolean fromReportBoolean;
    private List<ReportShowBizRuleBo> reportShowBizRuleBoList;
    private String ruleMembKeyString;

    public Boolean getFromReportBoolean() {
        return fromReportBoolean;
    }

    public void setFromReportBoolean(Boolean fromReportBoolean) {
        this.fromReportBoolean = fromReportBoolean;
    }

    public List<ReportShowBizRuleBo> getReportShowBizRuleBoList() {
        return reportShowBizRuleBoList;
    }

    public void setReportShowBizRuleBoList(List<ReportShowBizRuleBo> reportShowBizRuleBoList) {
        this.reportShowBizRuleBoList = reportShowBizRuleBoList;
    }

    public String getRuleMembKeyString() {
        return ruleMembKeyString;
    }

    public void setRuleMembKeyString(String ruleMembKeyString) {
        this.ruleMembKeyString = ruleMembKeyString;
    }
}
