package kd.epm.eb.business.bizrule;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则关系图：规则 A 算出的成员被规则 B 引用时有边 A → B。A 等号左边与 B 等号右边共有的每个维度上，
 * 两边的成员须有交集（且至少共有一个维度）。
 */
public class RuleGraphService {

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

    public MutableGraph<GraphNode> getDagGraphByBizmodel(Collection<RuleDto> rules) {
        MutableGraph<GraphNode> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        Map<Long, GraphNode> nodes = new HashMap<>(16);
        for (RuleDto rule : rules) {
            GraphNode node = new GraphNode(rule.getId(), rule.getNumber());
            nodes.put(rule.getId(), node);
            graph.addNode(node);
        }
        for (RuleDto from : rules) {
            for (RuleDto to : rules) {
                if (from != to && feeds(from.getLeftMembers(), to.getRightMembers())) {
                    graph.putEdge(nodes.get(from.getId()), nodes.get(to.getId()));
                }
            }
        }
        return graph;
    }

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
