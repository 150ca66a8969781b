/*
 * Holds the enabled rules of one business model in the order given to the constructor, together
 * with a successor map that starts empty and is filled by callers through its getter. The list is
 * kept by reference and the map is a plain HashMap, so concurrent writers need their own locking.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个业务模型下启用规则的缓存，按规则顺序。
 */
public class RuleCacheContext {
    private final List<RuleDto> ruleDtoList;
    /** 规则 id → 引用其结果的规则 id（关系图中的后继） */
    private final Map<String, Set<String>> offSuccessorMap = new HashMap<>(16);

    public RuleCacheContext(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = ruleDtoList;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }
}
