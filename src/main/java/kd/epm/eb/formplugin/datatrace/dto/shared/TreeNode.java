/*
 * Serializable node of the data trace tree: a member's code, name and value, how the value was
 * produced, and links to its parent code and to children sent inline. Nodes nest through
 * inlineChildren, so one node can carry a whole subtree. hasChildren and inlineChildrenHasMore
 * signal whether more children exist than the node carries.
 */
package kd.epm.eb.formplugin.datatrace.dto.shared;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.formplugin.datatrace.enums.DataTraceValueType;

/**
 * 数据追溯树节点共享DTO。
 */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 成员编码 */
    private String memNum;

    /** 成员名称 */
    private String memName;

    /** 值 */
    private Object value;

    /** 指标值类型 */
    private String metricDataType;

    /** 值类型：agg=动态计算/func=规则计算/input=手工录入/refFunc=关系函数 */
    private DataTraceValueType valueType;

    /** 是否有子节点 */
    private boolean hasChildren;

    /** 是否合计 */
    private boolean isTotal;

    /** 父成员编码 */
    private String parentMemNum;

    /** 内联子成员列表 */
    private List<TreeNode> inlineChildren;

    /** 内联子成员是否有更多数据 */
    private Boolean inlineChildrenHasMore;

    public String getMemNum() { return memNum; }
    public void setMemNum(String memNum) { this.memNum = memNum; }

    public String getMemName() { return memName; }
    public void setMemName(String memName) { this.memName = memName; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public String getMetricDataType() { return metricDataType; }
    public void setMetricDataType(String metricDataType) { this.metricDataType = metricDataType; }

    public DataTraceValueType getValueType() { return valueType; }
    public void setValueType(DataTraceValueType valueType) { this.valueType = valueType; }

    /**
     * hasChildren is a primitive and defaults to false, while inlineChildrenHasMore is a boxed
     * Boolean left null until set, so null and false mean different things.
     */
    public boolean isHasChildren() { return hasChildren; }
    public void setHasChildren(boolean hasChildren) { this.hasChildren = hasChildren; }

    /**
     * The accessors isTotal/setTotal expose this field to bean tools as a property named total.
     */
    public boolean isTotal() { return isTotal; }
    public void setTotal(boolean total) { isTotal = total; }

    public String getParentMemNum() { return parentMemNum; }
    public void setParentMemNum(String parentMemNum) { this.parentMemNum = parentMemNum; }

    public List<TreeNode> getInlineChildren() { return inlineChildren; }
    public void setInlineChildren(List<TreeNode> inlineChildren) { this.inlineChildren = inlineChildren; }

    /**
     * Returns the boxed flag as stored; unboxing it while null throws NullPointerException.
     */
    public Boolean getInlineChildrenHasMore() { return inlineChildrenHasMore; }
    public void setInlineChildrenHasMore(Boolean inlineChildrenHasMore) { this.inlineChildrenHasMore = inlineChildrenHasMore; }
}
