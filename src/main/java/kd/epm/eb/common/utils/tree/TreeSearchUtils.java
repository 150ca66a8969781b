/*
 * search collects the matching nodes in a fixed order and returns the one after lastNodeId,
 * wrapping to the first. It never writes lastNodeId itself, so the caller must store the returned
 * node's id there to step through the hits.
 */
package kd.epm.eb.common.utils.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;

/**
 * 树的查找：在树的节点中按编码、名称查找（searchTree），或在成员实体中查出匹配的 id 再到树中定位；
 * 同一文本再次查找时从上次命中的节点往下找，到尾后回到头
 */
public class TreeSearchUtils {

    private TreeSearchUtils() {
    }

    public static class TreeSearchData {
        public String searchText;
        public TreeNode root;
        /** 上次命中的节点 id */
        public String lastNodeId;
        public boolean searchTree = true;
        /** 不查树时查询的实体与过滤 */
        public String entityNumber;
        public QFBuilder filter = new QFBuilder();
        /** 命中节点的处理，为 null 时只返回命中节点 */
        public Consumer<TreeNode> consumer;
    }

    public static TreeNode search(TreeSearchData data) {
        List<TreeNode> hits = new ArrayList<>(16);
        if (data.searchTree) {
            collect(data.root, data.searchText, hits);
        } else {
            QFBuilder filter = data.filter;
            // Rows come back sorted by number, which fixes the hit order; rows whose id has no
            // node under root are dropped.
            for (DynamicObject obj : QueryServiceHelper.query(data.entityNumber, "id,number,name", filter.toArray(), "number")) {
                String number = obj.getString("number");
                String name = obj.getString("name");
                TreeNode node = data.root.getTreeNode(obj.getString("id"));
                // Matching is a case-sensitive substring search; an empty searchText matches every
                // node that has a number or a name.
                if (node != null && ((number != null && number.contains(data.searchText)) || (name != null && name.contains(data.searchText)))) {
                    hits.add(node);
                }
            }
        }
        if (hits.isEmpty()) {
            return null;
        }
        int next = 0;
        for (int i = 0; i < hits.size(); i++) {
            if (hits.get(i).getId().equals(data.lastNodeId)) {
                // Example with hits A, B and C: lastNodeId B gives C, C wraps to A, and an id not
                // among the hits, or null, starts at A.
                next = (i + 1) % hits.size();
            }
        }
        TreeNode hit = hits.get(next);
        if (data.consumer != null) {
            data.consumer.accept(hit);
        }
        return hit;
    }

    private static void collect(TreeNode node, String text, List<TreeNode> hits) {
        if (node == null) {
            return;
        }
        Object number = TreeNodeUtils.getNodeProperties("number", node);
        Object name = TreeNodeUtils.getNodeProperties("name", node);
        // The tree is searched in pre-order from root, so a parent comes before its children.
        if ((number != null && number.toString().contains(text)) || (name != null && name.toString().contains(text))) {
            hits.add(node);
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, text, hits));
        }
    }
}
