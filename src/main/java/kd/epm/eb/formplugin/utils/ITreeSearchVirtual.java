/*
 * Lets a caller define how a tree search finds matching nodes under a root and how one found node
 * gets selected.
 */
package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 树搜索的自定义方式：如何匹配节点，以及如何在树上选中匹配到的节点
 */
public interface ITreeSearchVirtual {

    List<TreeNode> startSearch(TreeNode root, String text, boolean isQueryNumber);

    void selectNode(TreeNode node, TreeView tree, TreeNode root);
}
