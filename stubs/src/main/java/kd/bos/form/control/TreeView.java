// Stand-in for the host platform's tree view: the nodes it shows, the focused and checked ones.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * This stub keeps the shown nodes, the checked ids, the expanded ids and the focused node in its
 * own fields, and getTreeState reads them back from there; the platform's tree view instead sends
 * node, focus, expand and check changes to the client page, so tests on this stub see only what
 * its own methods stored.
 */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private TreeNode focusNode;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        roots.addAll(nodes);
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
        focusNode = null;
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
                return;
            }
            TreeNode parent = roots.get(i).getTreeNode(node.getParentid());
            if (parent != null && parent.getChildren() != null) {
                parent.getChildren().replaceAll(child -> child.getId().equals(node.getId()) ? node : child);
                return;
            }
        }
    }

    public List<TreeNode> getRoots() {
        return Collections.unmodifiableList(roots);
    }

    /** The shown node with this id, at any depth. */
    public TreeNode findNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(node -> checked.add(node.getId()));
    }

    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        nodeIds.forEach(checked::remove);
    }

    public TreeState getTreeState() {
        List<TreeNode> selected = focusNode == null ? new ArrayList<>() : new ArrayList<>(List.of(focusNode));
        return new TreeState(focusNode, selected, new ArrayList<>(checked));
    }

    /** What the host does when a node is clicked: it is focused, then the click listeners hear it. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        TreeNode node = findNode(nodeId);
        focusNode = node != null ? node : new TreeNode(parentNodeId, nodeId, null);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }

    /** What the host does when a node is expanded: the query listeners load its children. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        expanded.add(nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
            listener.queryTreeNodeChildren(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }

    public void treeNodeCheck(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        for (TreeNodeCheckListener listener : new ArrayList<>(checkListeners)) {
            listener.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, check));
        }
    }

    /** The state of a tree view: the focused, selected and checked nodes. */
    public static class TreeState {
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
}
