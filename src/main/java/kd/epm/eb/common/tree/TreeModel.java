/*
 * Wraps a root ITreeNode and answers three needs. It finds a node by id with a depth-first search,
 * lists a node's descendant ids, and copies the tree into a platform TreeNode for a TreeView.
 * cache2page and toTreeModel store and restore the whole model as bytes in the page cache. Both
 * calls use one fixed key, so a page holds at most one cached model at a time.
 */
package kd.epm.eb.common.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.utils.ObjectSerialUtil;

/**
 * 树模型：按节点 id 查找、取下级 id、生成界面树并缓存在页面缓存中
 */
public class TreeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every instance writes to this same key, so caching a second tree on the same page replaces
     * the first.
     */
    private static final String CACHE_KEY = "epm_tree_model";

    private final ITreeNode root;

    public TreeModel(ITreeNode root) {
        this.root = root;
    }

    public ITreeNode getRoot() {
        return root;
    }

    public ITreeNode searchByNodeId(Long nodeId) {
        return search(root, nodeId);
    }

    /**
     * Walks pre-order and returns the first match. With duplicate ids, the one reached first wins.
     * It returns null for a null node, a null id or no match.
     */
    private static ITreeNode search(ITreeNode node, Long nodeId) {
        if (node == null || nodeId == null) {
            return null;
        }
        // Calling equals on nodeId lets a node with a null id be compared without a
        // NullPointerException.
        if (nodeId.equals(node.getId())) {
            return node;
        }
        for (ITreeNode child : node.getChildren()) {
            ITreeNode found = search(child, nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 节点的全部下级 id（深度优先），includeSelf 为真时包含节点自身
     */
    public List<Long> seekChildrenByGivenNodeIds(Long nodeId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>(16);
        ITreeNode node = searchByNodeId(nodeId);
        // An unknown or null id yields an empty list, never null.
        if (node == null) {
            return ids;
        }
        if (includeSelf) {
            ids.add(node.getId());
        }
        // collect adds only descendants in pre-order. For root 1 with children 2 (child 4) and 3,
        // includeSelf gives [1, 2, 4, 3] and without it [2, 4, 3].
        collect(node, ids);
        return ids;
    }

    private static void collect(ITreeNode node, List<Long> ids) {
        for (ITreeNode child : node.getChildren()) {
            ids.add(child.getId());
            collect(child, ids);
        }
    }

    /**
     * 生成界面树并交给树控件显示
     */
    public TreeNode buildEntryTree(TreeView treeView) {
        // The root gets a null parent id; every other node gets its parent's id as text.
        TreeNode treeNode = toTreeNode(root, null);
        // Clearing the control first makes repeated calls replace the displayed tree, not add a
        // second copy.
        treeView.deleteAllNodes();
        treeView.addNode(treeNode);
        return treeNode;
    }

    private static TreeNode toTreeNode(ITreeNode node, String parentId) {
        // Ids become strings, so a null id becomes "null".
        TreeNode treeNode = new TreeNode(parentId, String.valueOf(node.getId()), node.getName());
        for (ITreeNode child : node.getChildren()) {
            treeNode.addChild(toTreeNode(child, String.valueOf(node.getId())));
        }
        return treeNode;
    }

    public void cache2page(IPageCache pageCache) {
        // Serializes this object together with the whole node graph below root, so every node
        // class must be Serializable.
        pageCache.put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(this));
    }

    public static TreeModel toTreeModel(IPageCache pageCache) {
        // Casts whatever bytes sit under the shared key, so it assumes cache2page stored them.
        return (TreeModel) ObjectSerialUtil.deSerializedBytes(pageCache.get(CACHE_KEY));
    }
}
