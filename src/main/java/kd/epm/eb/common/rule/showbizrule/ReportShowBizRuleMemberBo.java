/*
 * A serializable bean with no logic of its own. Each setter stores the given reference as is, and
 * each getter returns that same reference, so maps passed in stay shared with the caller. Any
 * field except canTraceBack stays null until it is set.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 规则展示中公式的一个成员引用：在公式中的 key、显示名、取到的值和完整的维度成员组合。
 * 引用函数（refFunctionKey 非空）下的成员可以每维多个（dimToMemMap）。
 */
public class ReportShowBizRuleMemberBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key under which this member appears in the formula text.
     */
    private String memberKey;
    private String name;
    private Object value;
    /**
     * Maps a dimension number to one member number. It is the single-member form of the
     * combination, beside dimToMemMap, which allows a set per dimension.
     */
    private Map<String, String> dimNumberToMemberNumber;
    private Map<String, Set<String>> dimToMemMap;
    private Long dataSetId;
    private String refFunctionKey;
    /**
     * Starts as true, so a new object can be traced back until a caller turns that off. Being a
     * primitive, it is never null.
     */
    private boolean canTraceBack = true;

    public String getMemberKey() { return memberKey; }
    public void setMemberKey(String memberKey) { this.memberKey = memberKey; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public Map<String, String> getDimNumberToMemberNumber() { return dimNumberToMemberNumber; }
    public void setDimNumberToMemberNumber(Map<String, String> dimNumberToMemberNumber) { this.dimNumberToMemberNumber = dimNumberToMemberNumber; }

    public Map<String, Set<String>> getDimToMemMap() { return dimToMemMap; }
    public void setDimToMemMap(Map<String, Set<String>> dimToMemMap) { this.dimToMemMap = dimToMemMap; }

    public Long getDataSetId() { return dataSetId; }
    public void setDataSetId(Long dataSetId) { this.dataSetId = dataSetId; }

    public String getRefFunctionKey() { return refFunctionKey; }
    public void setRefFunctionKey(String refFunctionKey) { this.refFunctionKey = refFunctionKey; }

    public boolean isCanTraceBack() { return canTraceBack; }
    public void setCanTraceBack(boolean canTraceBack) { this.canTraceBack = canTraceBack; }

    /** 未经格式化的取值 */
    private Object originValueObject;

    public Object getOriginValueObject() { return originValueObject; }
    public void setOriginValueObject(Object originValueObject) { this.originValueObject = originValueObject; }
}
