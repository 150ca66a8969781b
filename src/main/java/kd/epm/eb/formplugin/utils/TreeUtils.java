/*
 * Helpers for the trees on a two-tree assignment page; the one method re-enables and unchecks
 * nodes on the left tree when they come back from the right tree.
 */
package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 左右树分配界面的树操作
 */
public class TreeUtils {

    private static final int MAX_LEVEL = 20;

    private TreeUtils() {
    }

    /**
     * 节点从右树退回左树：左树上这些节点取消勾选，原先置灰禁用（已分配到本处理）的恢复可选
     */
    public static void changeLeafTreeCheckNodes(TreeView leftTree, TreeNode leftRoot, List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            // Searches at most MAX_LEVEL levels below leftRoot. Ids not found there, and nodes
            // that are not disabled, are left as they are.
            TreeNode node = leftRoot.getTreeNode(nodeId, MAX_LEVEL);
            if (node != null && node.isDisabled()) {
                node.setDisabled(false);
                node.setColor(null);
                leftTree.updateNode(node);
            }
        }
        // All given ids are unchecked, whether or not they were found above.
        leftTree.uncheckNodes(nodeIds);
    }
}
