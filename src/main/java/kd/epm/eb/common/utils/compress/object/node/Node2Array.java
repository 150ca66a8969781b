/*
 * Flattens a tree into a list of arrays with a depth-first walk, then rebuilds it by linking each
 * row to an earlier row whose id is its parent id. The first array is the header of data item
 * names, and the rest hold one node each, so toArray and fromArray must agree on this layout.
 */
package kd.epm.eb.common.utils.compress.object.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 树与数组的互换，以便紧凑地缓存：第一个数组是各数据项的名称，之后每个节点一个数组
 * [id, 上级 id, 文本, 颜色, 数据项的值...]，上级在下级之前
 */
public class Node2Array {

    private static final Node2Array INSTANCE = new Node2Array();

    public static Node2Array get() {
        return INSTANCE;
    }

    /**
     * @param dataKeys 节点数据（Map）中要带上的项
     * @param arrayKeys 这些项在数组中的名称
     */
    public List<Object[]> toArray(TreeNode root, String[] dataKeys, String[] arrayKeys) {
        List<Object[]> arrays = new ArrayList<>(16);
        // The header is a copy, so later changes to the caller's array don't alter the result.
        arrays.add(arrayKeys.clone());
        add(root, dataKeys, arrays);
        return arrays;
    }

    private void add(TreeNode node, String[] dataKeys, List<Object[]> arrays) {
        // Columns 0 to 3 are fixed and one slot follows per data key; with arrayKeys {"num"}, a
        // node whose data has number "E01" gets "E01" at index 4. A node whose data isn't a Map
        // leaves these slots null.
        Object[] row = new Object[4 + dataKeys.length];
        row[0] = node.getId();
        row[1] = node.getParentid();
        row[2] = node.getText();
        row[3] = node.getColor();
        if (node.getData() instanceof Map) {
            for (int i = 0; i < dataKeys.length; i++) {
                row[4 + i] = ((Map<?, ?>) node.getData()).get(dataKeys[i]);
            }
        }
        arrays.add(row);
        if (node.getChildren() != null) {
            // Pre-order recursion puts each parent before its children, which fromArray needs.
            node.getChildren().forEach(child -> add(child, dataKeys, arrays));
        }
    }

    public TreeNode fromArray(List<Object[]> arrays) {
        // A list with only the header, or nothing at all, gives no tree.
        if (arrays == null || arrays.size() < 2) {
            return null;
        }
        Object[] keys = arrays.get(0);
        Map<String, TreeNode> nodes = new HashMap<>(arrays.size());
        TreeNode root = null;
        for (Object[] row : arrays.subList(1, arrays.size())) {
            Map<String, Object> data = new LinkedHashMap<>(keys.length);
            // Stops at the shorter of header and row, so a missing trailing value is left out of
            // the data map instead of failing.
            for (int i = 0; i < keys.length && 4 + i < row.length; i++) {
                data.put(String.valueOf(keys[i]), row[4 + i]);
            }
            // Ids and parent ids are rebuilt as strings whatever their first type, and the parent
            // lookup compares them as strings.
            String id = String.valueOf(row[0]);
            String parentId = row[1] == null ? null : String.valueOf(row[1]);
            TreeNode node = new TreeNode(parentId, id, row[2] == null ? null : String.valueOf(row[2]), data);
            node.setColor(row[3] == null ? null : String.valueOf(row[3]));
            nodes.put(id, node);
            TreeNode parent = parentId == null ? null : nodes.get(parentId);
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
