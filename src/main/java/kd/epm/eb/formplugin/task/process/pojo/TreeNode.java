/*
 * Serializable base for task tree nodes. Subclasses store and type their own children and
 * implement the two child methods.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;

/**
 * 任务监控树的节点：id、名称与排序依据；子节点由子类保存
 */
public abstract class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * Value that nodes are sorted by. It is typed as Object, so its type is set by whoever fills
     * it.
     */
    private Object sortObj;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getSortObj() {
        return sortObj;
    }

    public void setSortObj(Object sortObj) {
        this.sortObj = sortObj;
    }

    /**
     * Subclasses report whether they have children from their own storage.
     */
    public abstract boolean hasChild();

    public abstract void addChildNode(TreeNode child);
}
