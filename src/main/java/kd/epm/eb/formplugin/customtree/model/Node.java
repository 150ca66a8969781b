/*
 * Tree node holding an id, a parent id, a label, a tag and a leaf flag. Nodes can be linked by
 * pid, by nesting under children, or both; nothing keeps the two consistent.
 */
package kd.epm.eb.formplugin.customtree.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义树节点
 */
public class Node {

    private String id;
    private String pid;
    private String label;
    private String tag;
    private boolean leaf;
    /**
     * Null until the first addChild or setChildren, so getChildren may return null.
     */
    private List<Node> children;

    public Node() {
    }

    public Node(String id, String pid, String label, String tag, boolean leaf) {
        this.id = id;
        this.pid = pid;
        this.label = label;
        this.tag = tag;
        this.leaf = leaf;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setChildren(List<Node> children) {
        this.children = children;
    }

    /**
     * Creates the list on first use, then appends without checking for duplicates and without
     * setting the child's pid.
     */
    public void addChild(Node child) {
        if (children == null) {
            children = new ArrayList<>(8);
        }
        children.add(child);
    }
}
