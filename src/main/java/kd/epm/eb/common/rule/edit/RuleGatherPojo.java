/*
 * Serializable wrapper around a list of DynamicObject rule records; it keeps the caller's list
 * reference as given, and the list is null until set.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待保存的规则数据。
 */
public class RuleGatherPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DynamicObject> ruleDojList;

    public List<DynamicObject> getRuleDojList() {
        return ruleDojList;
    }

    public void setRuleDojList(List<DynamicObject> ruleDojList) {
        this.ruleDojList = ruleDojList;
    }
}
