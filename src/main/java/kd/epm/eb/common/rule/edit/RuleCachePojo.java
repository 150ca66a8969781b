/*
 * Serializable pair of rule id sets; as Sets, each drops duplicate ids, and one id may appear in
 * both.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.Set;

/**
 * 规则矩阵页面缓存：已保存的规则和互斥的规则。
 */
public class RuleCachePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both sets are null until set; no getter creates one on demand, so callers must supply the
     * set before adding ids.
     */
    private Set<Long> savedInDbRuleIdLongSet;
    private Set<Long> mutexRuleIdLongSet;

    public Set<Long> getSavedInDbRuleIdLongSet() {
        return savedInDbRuleIdLongSet;
    }

    public void setSavedInDbRuleIdLongSet(Set<Long> savedInDbRuleIdLongSet) {
        this.savedInDbRuleIdLongSet = savedInDbRuleIdLongSet;
    }

    public Set<Long> getMutexRuleIdLongSet() {
        return mutexRuleIdLongSet;
    }

    public void setMutexRuleIdLongSet(Set<Long> mutexRuleIdLongSet) {
        this.mutexRuleIdLongSet = mutexRuleIdLongSet;
    }
}
