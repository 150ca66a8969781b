package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 编辑一个分发方案时各步骤共用的信息：方案选用的成员，维度编码 → 视图id → 成员id
 */
public class DisSchemeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Map<Long, List<Long>>> selectedMemberIds;

    public Map<String, Map<Long, List<Long>>> getSelectedMemberIds() {
        return selectedMemberIds;
    }

    public void setSelectedMemberIds(Map<String, Map<Long, List<Long>>> selectedMemberIds) {
        this.selectedMemberIds = selectedMemberIds;
    }
}
