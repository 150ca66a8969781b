package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点的复制
 */
public class TreeNodeUtils {

    /**
     * 节点本身（id、上级、文本、颜色、数据）的副本，不含下级
     */
    public static TreeNode getBaseClone(TreeNode node) {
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
}
