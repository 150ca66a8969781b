// Stand-in for the host platform's state of a tree view: the focused, selected and checked nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeState {
    private final TreeNode focusNode;
    private final List<TreeNode> selectedNodes;
    private final List<String> checkedNodeIds;

    public TreeState(TreeNode focusNode, List<TreeNode> selectedNodes, List<String> checkedNodeIds) {
        this.focusNode = focusNode;
        this.selectedNodes = selectedNodes;
        this.checkedNodeIds = checkedNodeIds;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : focusNode.getId();
    }

    public Map<String, Object> getFocusNode() {
        return focusNode == null ? null : toMap(focusNode);
    }

    public List<String> getSelectedNodeId() {
        List<String> ids = new ArrayList<>();
        selectedNodes.forEach(node -> ids.add(node.getId()));
        return ids;
    }

    public List<Map<String, Object>> getSelectedNodes() {
        List<Map<String, Object>> nodes = new ArrayList<>();
        selectedNodes.forEach(node -> nodes.add(toMap(node)));
        return nodes;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }
}
