/*
 * Serializable pair of replacement maps. Both start empty, so the getters return null only if a
 * setter stored null.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 规则引用替换：维度编码的替换，及各维度下成员编码的替换（维度编码 → 原成员编码 → 新成员编码）。
 */
public class ErpRuleReplacePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> dimNumberMap = new HashMap<>(16);
    /**
     * For example, {"Account": {"A1": "B1"}} replaces member A1 with B1 only within the Account
     * dimension.
     */
    private Map<String, Map<String, String>> memberNumberMap = new HashMap<>(16);

    public Map<String, String> getDimNumberMap() {
        return dimNumberMap;
    }

    public void setDimNumberMap(Map<String, String> dimNumberMap) {
        this.dimNumberMap = dimNumberMap;
    }

    public Map<String, Map<String, String>> getMemberNumberMap() {
        return memberNumberMap;
    }

    public void setMemberNumberMap(Map<String, Map<String, String>> memberNumberMap) {
        this.memberNumberMap = memberNumberMap;
    }
}
