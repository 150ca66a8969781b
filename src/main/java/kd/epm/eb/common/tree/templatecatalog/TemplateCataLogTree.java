/*
 * Represents one template catalog node with an id, number, name, sequence, parent and children. It
 * implements ITreeNode, so TreeModel can search and display it. Links are built only through
 * addChild, which sets the child's parent and appends it, keeping both directions of the link
 * consistent.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.tree.ITreeNode;

/**
 * 模板分类树节点（eb_templatecatalog）
 */
public class TemplateCataLogTree implements ITreeNode, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    /**
     * Not final, unlike the other fields, so the order can be changed after creation; the builder
     * sorts siblings by it.
     */
    private int seq;
    /**
     * Set only inside addChild, so a node created but never added stays parentless and counts as a
     * root.
     */
    private TemplateCataLogTree parent;
    /**
     * Returned live by getChildren, which lets the builder sort this list in place.
     */
    private final List<TemplateCataLogTree> children = new ArrayList<>(16);

    public TemplateCataLogTree(Long id, String number, String name, int seq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.seq = seq;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public TemplateCataLogTree getParent() {
        return parent;
    }

    @Override
    public List<TemplateCataLogTree> getChildren() {
        return children;
    }

    /**
     * Sets the back-link before appending. A repeat call adds the same child twice, and a node
     * already under another parent is not removed from there.
     */
    public void addChild(TemplateCataLogTree child) {
        child.parent = this;
        children.add(child);
    }
}
