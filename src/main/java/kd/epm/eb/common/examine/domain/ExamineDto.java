/*
 * Immutable record of one relationship: id, number, formula text and scope. The fields are final,
 * but the scope map is stored and returned as passed, so later changes the caller makes to it show
 * through.
 */
package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 一条勾稽关系：编码、公式文本与适用范围（维度编码 → 成员编码）
 */
public class ExamineDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String formulaStr;
    /**
     * Keyed by dimension number, each value the set of member numbers the relationship applies to.
     */
    private final Map<String, Set<String>> scopes;

    public ExamineDto(Long id, String number, String formulaStr, Map<String, Set<String>> scopes) {
        this.id = id;
        this.number = number;
        this.formulaStr = formulaStr;
        this.scopes = scopes;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public Map<String, Set<String>> getScopes() {
        return scopes;
    }
}
