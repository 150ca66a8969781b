/*
 * Copies tree nodes, either alone or with their full subtree, lists direct children, reads node
 * data, and turns nodes whose child lists were emptied into leaves.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点的复制
 */
public class TreeNodeUtils {

    /**
     * 节点本身（id、上级、文本、颜色、数据）的副本，不含下级
     */
    public static TreeNode getBaseClone(TreeNode node) {
        // The copy receives the node's data, long number and color; its children are left unset.
        TreeNode clone = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData());
        clone.setLongNumber(node.getLongNumber());
        clone.setColor(node.getColor());
        return clone;
    }

    public static List<TreeNode> getBaseClone(List<TreeNode> nodes) {
        List<TreeNode> clones = new ArrayList<>(nodes.size());
        nodes.forEach(node -> clones.add(getBaseClone(node)));
        return clones;
    }

    /**
     * 节点及其全部下级的副本
     */
    public static List<TreeNode> cloneNode(List<TreeNode> nodes) {
        List<TreeNode> clones = new ArrayList<>(nodes.size());
        for (TreeNode node : nodes) {
            TreeNode clone = getBaseClone(node);
            if (node.getChildren() != null) {
                // The recursion rebuilds every level, so the copied tree shares no child lists
                // with the source; a null child list stays null.
                clone.setChildren(cloneNode(node.getChildren()));
            }
            clones.add(clone);
        }
        return clones;
    }

    /**
     * 节点的直接下级，includeSelf 时节点本身在最前
     */
    public static List<TreeNode> getChildren(TreeNode node, boolean includeSelf) {
        // Returns a new list, so adding to it leaves the node untouched; only the first level
        // below the node is included.
        List<TreeNode> nodes = new ArrayList<>(16);
        if (includeSelf) {
            nodes.add(node);
        }
        if (node.getChildren() != null) {
            nodes.addAll(node.getChildren());
        }
        return nodes;
    }

    /**
     * 节点数据（Map）中的属性，没有时为 null
     */
    public static Object getNodeProperties(String key, TreeNode node) {
        // Data that is not a Map, including null, gives null.
        return node.getData() instanceof Map ? ((Map<?, ?>) node.getData()).get(key) : null;
    }

    /**
     * 下级删空后节点成为末级，不再可展开
     */
    public static void checkChildren(TreeNode node) {
        if (node.getChildren() != null && node.getChildren().isEmpty()) {
            // Setting null instead of keeping an empty list marks the node as a leaf, so it no
            // longer shows as expandable.
            node.setChildren(null);
        }
    }
}
