/*
 * Node of the task monitor tree, standing for a task package, an organization or a task. It keeps
 * a two-way link between parent and children and counts reports in each status. `addChildNode` and
 * `setChildNodes` both set each child's parent, so `getParentNode` stays consistent when the tree
 * is built through them. `iterate` walks every descendant, and `getAllCount` sums the status
 * counts.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

/**
 * 任务监控树的节点（任务包、组织、任务）：各状态的报表数，extraId 为其业务 id
 */
public class TreeNodeObj extends TreeNode {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so addChildNode and iterate work on a fresh node.
     */
    private List<TreeNodeObj> childNodes = new ArrayList<>();
    private TreeNodeObj parentNode;
    private Long extraId;
    /**
     * Depth of the node in the tree.
     */
    private int level;
    private int desq;
    private Date beginDate;
    private Date endDate;
    private SubTaskStatusEnum subTaskStatus;
    /**
     * Report counts per status, all 0 until set.
     */
    private int notStart;
    private int starting;
    private int submitted;
    private int inComplete;
    private int audited;
    private int readOnly;
    private int overdue;

    public TreeNodeObj() {
    }

    public TreeNodeObj(String name, Long id) {
        setName(name);
        setId(id);
    }

    /**
     * getFid and getFname return the inherited id and name under other names.
     */
    public Long getFid() {
        return getId();
    }

    public String getFname() {
        return getName();
    }

    public List<TreeNodeObj> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<TreeNodeObj> childNodes) {
        // The list is stored by reference and must not be null, because forEach is called on it.
        // Each child's parent is reset to this node.
        this.childNodes = childNodes;
        childNodes.forEach(child -> child.parentNode = this);
    }

    @Override
    public boolean hasChild() {
        // Also returns false when setChildNodes stored a null list.
        return childNodes != null && !childNodes.isEmpty();
    }

    @Override
    public void addChildNode(TreeNode child) {
        TreeNodeObj node = (TreeNodeObj) child;
        // Setting the parent before adding keeps getParentNode correct for children added one at a
        // time.
        node.parentNode = this;
        childNodes.add(node);
    }

    public TreeNodeObj getParentNode() {
        return parentNode;
    }

    /** 依次访问全部下级节点（先父后子） */
    public void iterate(Consumer<TreeNodeObj> visitor) {
        // Depth-first and parent before children, without visiting this node itself. For a root
        // with children A (child A1) and B, the order is A, A1, B.
        for (TreeNodeObj child : childNodes) {
            visitor.accept(child);
            child.iterate(visitor);
        }
    }

    /** 报表总数：各状态之和（逾期与未开始、编制中重叠，不计入） */
    public int getAllCount() {
        // For example, with notStart 2, starting 3, submitted 1, overdue 2 and the rest 0, the
        // result is 6.
        return notStart + starting + submitted + inComplete + audited + readOnly;
    }

    public Long getExtraId() {
        return extraId;
    }

    public void setExtraId(Long extraId) {
        this.extraId = extraId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(SubTaskStatusEnum subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public int getNotStart() {
        return notStart;
    }

    public void setNotStart(int notStart) {
        this.notStart = notStart;
    }

    public int getStarting() {
        return starting;
    }

    public void setStarting(int starting) {
        this.starting = starting;
    }

    public int getSubmitted() {
        return submitted;
    }

    public void setSubmitted(int submitted) {
        this.submitted = submitted;
    }

    public int getInComplete() {
        return inComplete;
    }

    public void setInComplete(int inComplete) {
        this.inComplete = inComplete;
    }

    public int getAudited() {
        return audited;
    }

    public void setAudited(int audited) {
        this.audited = audited;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(int readOnly) {
        this.readOnly = readOnly;
    }

    public int getOverdue() {
        return overdue;
    }

    public void setOverdue(int overdue) {
        this.overdue = overdue;
    }
}
