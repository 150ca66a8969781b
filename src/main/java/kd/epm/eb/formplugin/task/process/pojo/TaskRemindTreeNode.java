/*
 * Node of the task reminder tree. It holds its children as TaskRemindTreeNode and records the
 * number of pending reports and their executors.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 催办树的节点：待办的报表数与执行人
 */
public class TaskRemindTreeNode extends TreeNode {
    private static final long serialVersionUID = 1L;

    /**
     * The list is created once and never replaced, so it is never null.
     */
    private final List<TaskRemindTreeNode> children = new ArrayList<>();
    private int taskCount;
    private List<Long> executorIds;

    public List<TaskRemindTreeNode> getChildren() {
        return children;
    }

    @Override
    public boolean hasChild() {
        return !children.isEmpty();
    }

    @Override
    public void addChildNode(TreeNode child) {
        // Only TaskRemindTreeNode children are accepted; any other TreeNode subtype throws
        // ClassCastException.
        children.add((TaskRemindTreeNode) child);
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public List<Long> getExecutorIds() {
        return executorIds;
    }

    public void setExecutorIds(List<Long> executorIds) {
        this.executorIds = executorIds;
    }
}
