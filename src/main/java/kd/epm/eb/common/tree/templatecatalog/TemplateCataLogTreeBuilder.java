/*
 * Builds the template catalog tree of one model from eb_templatecatalog rows. A first pass creates
 * a node for every row, and a second pass links each row to its parent. Children are then sorted
 * recursively by sequence. The result is the root node, or null when the model has no catalog
 * rows.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 从 eb_templatecatalog 构建体系的模板分类树：上级为 0 的分类是根，同级按 sequence 排序
 */
public class TemplateCataLogTreeBuilder {

    public static TemplateCataLogTree getTemplateCataTree(Long modelId, String algoKey) {
        // Rows come back ordered by sequence, so the first parentless row found below is the one
        // with the lowest sequence.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_templatecatalog", "id,number,name,parent,sequence",
                new QFilter[]{new QFilter("model", "=", modelId)}, "sequence");
        // Creating every node before linking lets a child row come before its parent row and still
        // be attached.
        Map<Long, TemplateCataLogTree> nodes = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            nodes.put(row.getLong("id"), new TemplateCataLogTree(row.getLong("id"), row.getString("number"),
                    row.getString("name"), row.getInt("sequence")));
        }
        TemplateCataLogTree root = null;
        for (DynamicObject row : rows) {
            TemplateCataLogTree node = nodes.get(row.getLong("id"));
            // A parent value with no matching row, such as 0, gives null, and the row is then
            // treated as a root candidate.
            TemplateCataLogTree parent = nodes.get(row.getLong("parent"));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        if (root != null) {
            sort(root);
        }
        return root;
    }

    private static void sort(TemplateCataLogTree node) {
        // List.sort is stable, so siblings with equal sequence keep the query order.
        node.getChildren().sort(Comparator.comparingInt(TemplateCataLogTree::getSeq));
        node.getChildren().forEach(TemplateCataLogTreeBuilder::sort);
    }
}
