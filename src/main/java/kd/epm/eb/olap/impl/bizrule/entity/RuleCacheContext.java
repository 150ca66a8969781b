package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.List;

/**
 * 一个业务模型下启用规则的缓存，按规则顺序。
 */
public class RuleCacheContext {
    private final List<RuleDto> ruleDtoList;

    public RuleCacheContext(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = ruleDtoList;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }
}
