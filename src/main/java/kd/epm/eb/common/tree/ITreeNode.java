/*
 * Defines the tree shape TreeModel walks: an id to search on, a name to display, an order number
 * and links up and down.
 */
package kd.epm.eb.common.tree;

import java.util.List;

/**
 * 树节点：id、名称、顺序号、上级和下级
 */
public interface ITreeNode {

    Long getId();

    String getName();

    int getSeq();

    ITreeNode getParent();

    /**
     * TreeModel iterates this result without a null check, so leaves must return an empty list,
     * not null.
     */
    List<? extends ITreeNode> getChildren();
}
