/*
 * Mutable holder for one control rule used when checking organization allotment. The id, number
 * and validity dates are fixed at construction. Callers fill the member indexes through the live
 * maps returned by getOblIndex and getNoOblMembers. The compose string and the dimension with the
 * most whole-given members are worked out by callers and stored with their setters; they hold ""
 * and 0 until set.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 分配组织校验用的控制方式：生效期间、已分配（或将分配）的组织，以及各控制维度的成员。
 * 成员分两类：交叉分组逐行列出的成员（oblIndex：维度 → 成员 → 所在行号），
 * 与整体给出的成员（noOblMembers：维度 → 成员，含科目分录、维度分录与逐一成员范围展开的成员）。
 */
public class ControlRuleAllotOrgPojo {

    private final Long id;
    private final String number;
    private final Date effectiveDate;
    private final Date invalidDate;
    /**
     * Dimension id to member id to row numbers. For example, dimension 7 with member 42 listed on
     * rows 0 and 3 is stored as {7={42=[0, 3]}}.
     */
    private final Map<Long, Map<Long, Set<Integer>>> oblIndex = new HashMap<>(16);
    private final Map<Long, Set<Long>> noOblMembers = new HashMap<>(16);
    /**
     * Replaced wholesale by setOrgIds, which keeps the set passed in by reference.
     */
    private Set<Long> orgIds = new HashSet<>(16);
    private String userDefineDimCompose = "";
    /**
     * 0L and 0 mean that no dimension has been recorded yet.
     */
    private Long maxCountNoOblDimId = 0L;
    private Integer maxNoOblDimCount = 0;

    public ControlRuleAllotOrgPojo(Long id, String number, Date effectiveDate, Date invalidDate) {
        this.id = id;
        this.number = number;
        this.effectiveDate = effectiveDate;
        this.invalidDate = invalidDate;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public Map<Long, Map<Long, Set<Integer>>> getOblIndex() {
        return oblIndex;
    }

    public Map<Long, Set<Long>> getNoOblMembers() {
        return noOblMembers;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    /** 有成员的控制维度，按控制维度的位次以“,”连接；两条方式只有组成相同才可能有相同的成员组合 */
    public String getUserDefineDimCompose() {
        return userDefineDimCompose;
    }

    public void setUserDefineDimCompose(String userDefineDimCompose) {
        this.userDefineDimCompose = userDefineDimCompose;
    }

    /** 整体给出成员最多的自定义控制维度 */
    public Long getMaxCountNoOblDimId() {
        return maxCountNoOblDimId;
    }

    public Integer getMaxNoOblDimCount() {
        return maxNoOblDimCount;
    }

    /**
     * Sets the dimension id and its member count together so that the pair stays consistent.
     */
    public void setMaxNoOblDim(Long dimId, Integer count) {
        this.maxCountNoOblDimId = dimId;
        this.maxNoOblDimCount = count;
    }
}
