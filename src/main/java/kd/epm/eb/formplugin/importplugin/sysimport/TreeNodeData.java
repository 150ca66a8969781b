/*
 * Holds what one tree query returns: every fetched node keyed by id, without parent links set, and
 * the child nodes of the queried node.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 一次查询得到的树节点：按 id 的全部节点（未连接上下级），及所查节点的下级
 */
public class TreeNodeData {

    /**
     * A LinkedHashMap keeps the nodes in the order they were added.
     */
    private final Map<String, TreeNode> allNodeMap = new LinkedHashMap<>(16);
    private final List<TreeNode> children = new ArrayList<>(16);

    public Map<String, TreeNode> getAllNodeMap() {
        return allNodeMap;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
