/*
 * Builds a directed dependency graph among rules each time it is asked for. Every rule becomes a
 * GraphNode keyed by rule id. An edge from one rule to another is added when feeds matches the
 * first rule's left members against any member reference parsed from the second rule's right side
 * by rightMembers. getZeroNodes then picks out the nodes with no incoming edge.
 */
package kd.epm.eb.business.bizrule;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则关系图：规则 A 算出的成员被规则 B 引用时有边 A → B。A 等号左边与 B 等号右边某个成员引用共有的每个维度上，
 * 两边的成员须有交集（且至少共有一个维度）。规则公式中的成员引用写作 [维度.成员,...]。
 */
public class RuleGraphService {

    private static final Pattern MEMBER_REF = Pattern.compile("\\[([^\\]]*)\\]");

    private static final RuleGraphService INSTANCE = new RuleGraphService();

    public static RuleGraphService getInstance() {
        return INSTANCE;
    }

    private RuleGraphService() {
    }

    /** 业务模型下启用规则的关系图 */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) {
        return getDagGraphByBizmodel(RuleService.getInstance().listRule(bizModelId, true, null));
    }

    /** 入度为零的节点：不依赖其它规则的规则 */
    public Set<GraphNode> getZeroNodes(MutableGraph<GraphNode> graph) {
        // LinkedHashSet keeps the order in which the graph reports its nodes.
        Set<GraphNode> zeroNodes = new LinkedHashSet<>(16);
        for (GraphNode node : graph.nodes()) {
            if (graph.inDegree(node) == 0) {
                zeroNodes.add(node);
            }
        }
        return zeroNodes;
    }

    /** 关系图在读取时按规则现算，不保存；规则或变量改动后无需重建 */
    public void updateGraphByModel(Long modelId) {
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(Collection<RuleDto> rules) {
        // Self-loops are disallowed; the from != to check below keeps a rule from being linked to
        // itself.
        MutableGraph<GraphNode> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        // Nodes are keyed by rule id. GraphNode equality also uses only the id, so two rules
        // sharing an id become one node.
        Map<Long, GraphNode> nodes = new HashMap<>(16);
        for (RuleDto rule : rules) {
            GraphNode node = new GraphNode(rule.getId(), rule.getNumber(), rule.getName());
            nodes.put(rule.getId(), node);
            graph.addNode(node);
        }
        for (RuleDto from : rules) {
            for (RuleDto to : rules) {
                // Every ordered pair of rules is tested, and the right side of the target rule is
                // parsed again for each pair.
                if (from != to && rightMembers(to.getFormula()).stream().anyMatch(right -> feeds(from.getLeftMembers(), right))) {
                    graph.putEdge(nodes.get(from.getId()), nodes.get(to.getId()));
                }
            }
        }
        return graph;
    }

    /** 等号右边的每个成员引用（维度编码 → 成员编码集合，一维多个成员以 | 分隔） */
    private static java.util.List<Map<String, Set<String>>> rightMembers(String formula) {
        java.util.List<Map<String, Set<String>>> refs = new java.util.ArrayList<>(4);
        // A null formula or one without '=' has no right side, so that rule depends on no other
        // rule.
        int equals = formula == null ? -1 : formula.indexOf('=');
        if (equals < 0) {
            return refs;
        }
        Matcher matcher = MEMBER_REF.matcher(formula.substring(equals + 1));
        while (matcher.find()) {
            Map<String, Set<String>> ref = new LinkedHashMap<>(4);
            for (String part : matcher.group(1).split(",")) {
                int dot = part.indexOf('.');
                // The dot must come after at least one character, so a part like ".A1" with an
                // empty dimension is dropped.
                if (dot > 0) {
                    Set<String> members = ref.computeIfAbsent(part.substring(0, dot).trim(), k -> new LinkedHashSet<>(2));
                    // A part such as Account.A1|A2 adds both A1 and A2 under Account. A dimension
                    // repeated inside one reference merges into the same set.
                    for (String member : part.substring(dot + 1).split("\\|")) {
                        members.add(member.trim());
                    }
                }
            }
            refs.add(ref);
        }
        return refs;
    }

    /**
     * Dimensions only on the left are ignored. Every shared dimension must overlap, and at least
     * one dimension must be shared. For example, left {Account:[A1], Entity:[E1]} feeds right
     * {Account:[A1,A2]}, but does not feed {Account:[A3]} or {Version:[V1]}.
     */
    private static boolean feeds(Map<String, Set<String>> left, Map<String, Set<String>> right) {
        if (left == null || right == null) {
            return false;
        }
        boolean shared = false;
        for (Map.Entry<String, Set<String>> entry : left.entrySet()) {
            Set<String> used = right.get(entry.getKey());
            if (used == null) {
                continue;
            }
            shared = true;
            if (used.stream().noneMatch(entry.getValue()::contains)) {
                return false;
            }
        }
        return shared;
    }
}
