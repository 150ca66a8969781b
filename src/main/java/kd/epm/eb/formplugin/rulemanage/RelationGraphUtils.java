/*
 * Builds Guava directed graphs from relation graph data to answer ancestor and descendant queries,
 * filters or prunes node and link lists, lays nodes out by level, and opens the relation graph
 * page. openRelationGraph first runs checkAndReorganize, which drops dangling links and writes
 * coordinates into the nodes in place, then passes the model as JSON to RelationGraphPlugin.
 * Queries take a graph from getGraph or getWithoutDefaultRootGraph, so the display-only root can
 * be kept out of the results.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * 关系图数据的图运算与关系图页面（eb_relationgraph）的打开。节点以 idString 区分，连线从 fromString 指向 toString；
 * 默认根节点（DEFAULT_ROOT_NODE_ID_STRING）只为展示。
 */
public class RelationGraphUtils {

    public static final String FORM_ID = "eb_relationgraph";
    static final String DEFAULT_ROOT_NODE_ID_STRING = "DEFAULT_ROOT_NODE_ID_STRING";
    /** 布局：同一层的节点横向间隔，层与层纵向间隔 */
    private static final int X_STEP = 200;
    /**
     * A node's x is its index within its level times X_STEP, and its y is its level times Y_STEP:
     * the third node on level 2 sits at (400, 240).
     */
    private static final int Y_STEP = 120;

    private RelationGraphUtils() {
    }

    public static void openRelationGraph(IFormView view, RelationGraphModelPojo relationGraphModelPojo) {
        // This mutates the caller's model before it is serialized, so the caller's object also
        // ends up with the computed coordinates.
        checkAndReorganize(relationGraphModelPojo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(RelationGraphModelPojo.class.getName(), JsonUtils.getJsonString(relationGraphModelPojo));
        view.showForm(showParameter);
    }

    /** 节点与连线构成的有向图 */
    public static MutableGraph<String> getGraph(RelationGraphDataPojo relationGraphDataPojo) {
        // Self-loops are disallowed, so a link from a node to itself makes putEdge throw
        // IllegalArgumentException. putEdge also adds endpoints that are missing from the node
        // list, so a dangling link brings its unknown node into the graph.
        MutableGraph<String> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        if (relationGraphDataPojo == null) {
            return graph;
        }
        if (relationGraphDataPojo.getRelationGraphNodePojoList() != null) {
            relationGraphDataPojo.getRelationGraphNodePojoList().forEach(node -> graph.addNode(node.getIdString()));
        }
        if (relationGraphDataPojo.getRelationGraphLinkPojoList() != null) {
            relationGraphDataPojo.getRelationGraphLinkPojoList().forEach(link -> graph.putEdge(link.getFromString(), link.getToString()));
        }
        return graph;
    }

    /** 去掉默认根节点的图 */
    public static MutableGraph<String> getWithoutDefaultRootGraph(RelationGraphDataPojo relationGraphDataPojo) {
        MutableGraph<String> graph = getGraph(relationGraphDataPojo);
        // Removing the root also removes every edge that touches it. A graph that has no root is
        // returned unchanged.
        graph.removeNode(DEFAULT_ROOT_NODE_ID_STRING);
        return graph;
    }

    /** 节点的全部前驱（不含自身） */
    public static Set<String> getPreviousGraphNodeIdStringSet(MutableGraph<String> graph, String nodeIdString) {
        // Ancestors are the nodes reachable in the transposed graph, a view with every edge
        // reversed. reachableNodes includes the start node, hence the removal, and throws
        // IllegalArgumentException for a node that is not in the graph.
        Set<String> nodes = new LinkedHashSet<>(Graphs.reachableNodes(Graphs.transpose(graph), nodeIdString));
        nodes.remove(nodeIdString);
        return nodes;
    }

    /** 节点的全部后继（不含自身） */
    public static Set<String> getLaterGraphNodeIdStringSet(MutableGraph<String> graph, String nodeIdString) {
        // With edges A to B and B to C, the result for A is {B, C}. The node must be present in
        // the graph.
        Set<String> nodes = new LinkedHashSet<>(Graphs.reachableNodes(graph, nodeIdString));
        nodes.remove(nodeIdString);
        return nodes;
    }

    /** 只含给定节点（及默认根节点）和它们之间连线的关系图数据 */
    public static RelationGraphDataPojo getRelationGraphDataPojo(RelationGraphDataPojo fullRelationGraphDataPojo, Set<String> nodeIdStringSet) {
        List<RelationGraphNodePojo> nodes = new ArrayList<>(nodeIdStringSet.size());
        // Nodes keep their order from the full list. The default root is kept even when it is not
        // in the given set.
        for (RelationGraphNodePojo node : fullRelationGraphDataPojo.getRelationGraphNodePojoList()) {
            if (nodeIdStringSet.contains(node.getIdString()) || DEFAULT_ROOT_NODE_ID_STRING.equals(node.getIdString())) {
                nodes.add(node);
            }
        }
        List<RelationGraphLinkPojo> links = new ArrayList<>(16);
        if (fullRelationGraphDataPojo.getRelationGraphLinkPojoList() != null) {
            for (RelationGraphLinkPojo link : fullRelationGraphDataPojo.getRelationGraphLinkPojoList()) {
                // A link survives only when both of its ends are among the kept nodes. contains
                // scans the whole list, so each link costs a pass over the nodes.
                if (contains(nodes, link.getFromString()) && contains(nodes, link.getToString())) {
                    links.add(link);
                }
            }
        }
        return new RelationGraphDataPojo().setRelationGraphNodePojoList(nodes).setRelationGraphLinkPojoList(links);
    }

    private static boolean contains(List<RelationGraphNodePojo> nodes, String idString) {
        return nodes.stream().anyMatch(node -> node.getIdString().equals(idString));
    }

    /** 从关系图数据中删去节点及其连线 */
    public static void removeNodeIdString(RelationGraphDataPojo relationGraphDataPojo, String nodeIdString) {
        // Both lists are edited in place. The node list must be non-null; the link list may be
        // null.
        relationGraphDataPojo.getRelationGraphNodePojoList().removeIf(node -> nodeIdString.equals(node.getIdString()));
        if (relationGraphDataPojo.getRelationGraphLinkPojoList() != null) {
            relationGraphDataPojo.getRelationGraphLinkPojoList().removeIf(link -> nodeIdString.equals(link.getFromString())
                    || nodeIdString.equals(link.getToString()));
        }
    }

    /** 规则执行实例记下的关系图（关系图数据的 JSON） */
    public static RelationGraphDataPojo getRelationGraphDataPojoByGraphLogString(String graphLogString) {
        return JsonUtils.readValue(graphLogString, RelationGraphDataPojo.class);
    }

    /**
     * 整理关系图：去掉端点不在图中的连线，再按层排布节点——没有前驱的节点在第 0 层，其余节点在其前驱的最深一层之下。
     */
    public static void checkAndReorganize(RelationGraphModelPojo relationGraphModelPojo) {
        RelationGraphDataPojo data = relationGraphModelPojo.getRelationGraphDataPojo();
        if (data == null || data.getRelationGraphNodePojoList() == null) {
            return;
        }
        if (data.getRelationGraphLinkPojoList() != null) {
            // Dangling links are dropped first so that getGraph adds no node that lacks an entry
            // in the node list, which would get no coordinates.
            data.getRelationGraphLinkPojoList().removeIf(link -> !contains(data.getRelationGraphNodePojoList(), link.getFromString())
                    || !contains(data.getRelationGraphNodePojoList(), link.getToString()));
        }
        MutableGraph<String> graph = getGraph(data);
        // levels caches each node's level across the whole loop. rowCounts holds how many nodes
        // each level has placed so far, which gives the next column.
        Map<String, Integer> levels = new HashMap<>(16);
        Map<Integer, Integer> rowCounts = new HashMap<>(16);
        for (RelationGraphNodePojo node : data.getRelationGraphNodePojoList()) {
            int level = level(graph, node.getIdString(), levels, new LinkedHashSet<>());
            // merge returns the count after adding this node, so the first node on a level gets
            // column 0. With links A to B, A to C and B to C, plus an unlinked D listed after A: A
            // and D are on level 0 at x 0 and 200, B is at (0, 120) and C is at (0, 240).
            int column = rowCounts.merge(level, 1, Integer::sum) - 1;
            node.setXaxisInteger(column * X_STEP);
            node.setYaxisInteger(level * Y_STEP);
        }
    }

    private static int level(MutableGraph<String> graph, String node, Map<String, Integer> levels, Set<String> visiting) {
        Integer known = levels.get(node);
        if (known != null) {
            return known;
        }
        int level = 0;
        visiting.add(node);
        // A node's level is one more than its deepest predecessor. A predecessor already on the
        // current recursion path is skipped, so a cycle is cut where it is re-entered instead of
        // recursing forever.
        for (String previous : graph.predecessors(node)) {
            if (!visiting.contains(previous)) {
                level = Math.max(level, level(graph, previous, levels, visiting) + 1);
            }
        }
        visiting.remove(node);
        levels.put(node, level);
        return level;
    }

    public static void updateRelationGraphModelPojoInfoHtmlString(RelationGraphModelPojo relationGraphModelPojo, String infoHtmlString) {
        relationGraphModelPojo.setInfoHtmlString(infoHtmlString);
    }

    /** 文字在页面上大致的宽度（px）：中文 14，其余 8 */
    public static Integer getCssLength(String text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (char c : text.toCharArray()) {
            // Characters above 0x2E80 count 14 and all others count 8: "ab" gives 16, and null
            // gives 0.
            length += c > 0x2E80 ? 14 : 8;
        }
        return length;
    }
}
