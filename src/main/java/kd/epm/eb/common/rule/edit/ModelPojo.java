/*
 * Serializable state of the rule matrix: an ordered list of RuleManageRowPojo rows plus a version
 * string, the uuid for the next node and a focused row id. RuleAuditPojo wraps exactly one
 * instance of it.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

/**
 * 规则矩阵：规则行及编辑状态。
 */
public class ModelPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String versionString;
    /**
     * Kept as a String; nothing in this class generates or advances it, so whoever adds a node
     * must update it.
     */
    private String nextNodeUuidString;
    /** 前端当前选中的规则行 */
    private String focusIdString;
    /**
     * List order is kept as stored, and each row also holds its own orderNumberInteger; nothing
     * here keeps the two in step.
     */
    private List<RuleManageRowPojo> ruleManageRowPojoList;

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    public String getNextNodeUuidString() {
        return nextNodeUuidString;
    }

    public void setNextNodeUuidString(String nextNodeUuidString) {
        this.nextNodeUuidString = nextNodeUuidString;
    }

    public List<RuleManageRowPojo> getRuleManageRowPojoList() {
        return ruleManageRowPojoList;
    }

    public void setRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        this.ruleManageRowPojoList = ruleManageRowPojoList;
    }

    public String getFocusIdString() {
        return focusIdString;
    }

    public void setFocusIdString(String focusIdString) {
        this.focusIdString = focusIdString;
    }
}
